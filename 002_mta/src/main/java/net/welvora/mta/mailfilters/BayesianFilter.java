/*
 * Spam scoring for one recipient, fed line by line: analyzeHeader and analyzeBody pass each line
 * to analyze, which loads the config and word list on first use and collects every word record
 * found in the lowercased line. analyzePost turns the matched words and listing RBL zones into
 * percentages, combines them and picks the action, deleting or re-addressing at once.
 * processHeader marks the subject only after analyzePost has set intAction to MARK, and
 * processNewHeaders adds the score header. dispose clears the matches.
 */
package net.welvora.mta.mailfilters;

import de.norvania.util.TimeFactory;

import java.util.Vector;

import net.welvora.mta.util.RBLCheck;

/**
 * Bayesian spam filter, always registered in the MPA chain. Scores the mail with the word list and
 * RBL zones of its recipient and takes the action the recipient's config gives for that score.
 * A recipient without config gets the mail unchanged.
 */
public class BayesianFilter extends MailFilter
	{
	public static final String X_BAYESIAN = "X-Bayesian-Probability:";
	//----------
	private BayesianFilterConfig bfc = null;
	/**
	 * First redirected recipient; its config and RBL records are read.
	 */
	private String strUser = null;
	/**
	 * Owner of the word list: the recipient, or the config's word list source.
	 */
	private String strListUser = null;
	/**
	 * vecRecords and vecKeys are parallel: the record at an index was read under the key at the
	 * same index.
	 */
	private Vector vecRecords = null;
	private Vector vecKeys = null;
	private Vector vecMatched = new Vector();
	/**
	 * Combined score in percent, 0 until analyzePost runs.
	 */
	private int intProbability = 0;
	private int intAction = BayesianFilterConfig.ACTION_DELIVER;
	
	/*
	* Returns the action the config gives for the probability (percent).
	*/
	static int action(BayesianFilterConfig bfc, int intProbability)
		{
		// The second threshold is tested first, so it wins when both apply; with 80 mark and 95
		// delete, a score of 90 marks and 97 deletes.
		if (intProbability >= bfc.getProbability_2())
			{
			return bfc.getAction_2();
			}
		if (intProbability >= bfc.getProbability_1())
			{
			return bfc.getAction_1();
			}
		return BayesianFilterConfig.ACTION_DELIVER;
		}
	private void analyze(String strLine, boolean blnHeader) throws Throwable
		{
		// With no config for the recipient load disables the filter, bfc stays null and the line
		// is skipped.
		if (bfc == null)
			{
			load();
			if (bfc == null)
				{
				return;
				}
			}
		// setWord stores words in lower case, so matching ignores case only when both sides are
		// lowered.
		strLine = strLine.toLowerCase();
		for (int i = 0; i < vecRecords.size(); i++)
			{
			BayesianFilterRecord bfr = (BayesianFilterRecord) vecRecords.elementAt(i);
			// A word counts once per mail, however many lines contain it.
			if (vecMatched.contains(bfr))
				{
				continue;
				}
			// Plain substring test: "free" also matches "freedom".
			if ((blnHeader ? bfr.getTestHeader() : bfr.getTestBody()) && strLine.indexOf(bfr.getWord()) != -1)
				{
				vecMatched.addElement(bfr);
				}
			}
		}
	public void analyzeBody(String strLine) throws Throwable
		{
		analyze(strLine, false);
		}
	public void analyzeHeader(String strLine) throws Throwable
		{
		analyze(strLine, true);
		}
	public void analyzePost() throws Throwable
		{
		Vector vecProbabilities = new Vector();
		for (int i = 0; i < vecMatched.size(); i++)
			{
			BayesianFilterRecord bfr = (BayesianFilterRecord) vecMatched.elementAt(i);
			vecProbabilities.addElement(Integer.valueOf(bfr.getProbability()));
			// Usage statistics are written back under the word's own key, found at the record's
			// index in vecKeys.
			bfr.setTimesUsed(bfr.getTimesUsed() + 1);
			bfr.setLastUsed(TimeFactory.getTime());
			smManager.keyDataWrite("BAYESIAN_FILTER_RECORD", strListUser, (String) vecKeys.elementAt(vecRecords.indexOf(bfr)), bfr.recordExport());
			}
		// Each RBL zone that lists the sending address with the given response counts.
		Vector vecServer = smManager.keyDataReadAll("BAYESIAN_RBL_RECORD", strUser);
		RBLCheck rbl = new RBLCheck(null, cnf);
		for (int i = 0; i < vecServer.size(); i++)
			{
			BayesianRBLRecord brr = new BayesianRBLRecord();
			brr.recordImport(smManager.keyDataRead("BAYESIAN_RBL_RECORD", strUser, (String) vecServer.elementAt(i)));
			// Each zone is asked about the routed IP with the response the record expects.
			if (rbl.check(mhr.getRoutedIP(), brr.getServer(), brr.getResponse()))
				{
				vecProbabilities.addElement(Integer.valueOf(brr.getProbability()));
				}
			}
		rbl.dispose();
		
		// No matches and no RBL hits give 0, which stays below any positive threshold.
		intProbability = combine(vecProbabilities);
		intAction = action(bfc, intProbability);
		// MARK is not applied here; processHeader rewrites the subject later.
		if (intAction == BayesianFilterConfig.ACTION_DELETE)
			{
			doDelete();
			log(new StringBuffer("# Bayesian filter deleted message to ").append(strUser).toString());
			}
		else if (intAction == BayesianFilterConfig.ACTION_READDRESS)
			{
			readdress(bfc.getEMail());
			log(new StringBuffer("# Bayesian filter redirected message to ").append(bfc.getEMail()).toString());
			}
		}
	/*
	* Combines the probabilities (Integer, percent) the naive-Bayes way,
	* p1*..*pn / (p1*..*pn + (1-p1)*..*(1-pn)), into one percentage; none gives 0.
	*/
	static int combine(Vector vecProbabilities)
		{
		if (vecProbabilities.size() == 0)
			{
			return 0;
			}
		double dblSpam = 1.0;
		double dblHam = 1.0;
		for (int i = 0; i < vecProbabilities.size(); i++)
			{
			double dbl = ((Integer) vecProbabilities.elementAt(i)).intValue() / 100.0;
			dblSpam *= dbl;
			dblHam *= 1.0 - dbl;
			}
		// With 90 and 80: spam 0.72, ham 0.02, 72 / 0.74 gives 97; a single value returns itself,
		// and 50 leaves the result unchanged. Both 100 and 0 make 0 / 0, NaN, which Math.round
		// turns into 0.
		return (int) Math.round(dblSpam * 100.0 / (dblSpam + dblHam));
		}
	public void dispose()
		{
		vecMatched.removeAllElements();
		}
	/*
	* Reads the config of the recipient and the word list; without config the filter is disabled.
	*/
	private void load()
		{
		strUser = mhr.getEnvelopeTo_Redirected()[0];
		String strConfig = smManager.keyDataRead("BAYESIAN_FILTER_CONFIG", strUser, "config");
		if (strConfig == null)
			{
			filterDisable();
			return;
			}
		bfc = new BayesianFilterConfig();
		bfc.recordImport(strConfig);
		// An empty source means the recipient's own list.
		strListUser = bfc.getWordListSource().length() == 0 ? strUser : bfc.getWordListSource();
		vecKeys = smManager.keyDataReadAll("BAYESIAN_FILTER_RECORD", strListUser);
		vecRecords = new Vector();
		for (int i = 0; i < vecKeys.size(); i++)
			{
			BayesianFilterRecord bfr = new BayesianFilterRecord();
			bfr.recordImport(smManager.keyDataRead("BAYESIAN_FILTER_RECORD", strListUser, (String) vecKeys.elementAt(i)));
			vecRecords.addElement(bfr);
			}
		}
	public String processBody(String strLine) throws Throwable
		{
		return strLine;
		}
	public String processHeader(String strLine) throws Throwable
		{
		if (intAction == BayesianFilterConfig.ACTION_MARK && strLine.toLowerCase().startsWith("subject:"))
			{
			// "Subject:" is eight characters, so "Subject: Hi" becomes "Subject: **SPAM** Hi".
			return new StringBuffer(strLine.substring(0, 8)).append(" ").append(bfc.getMarker()).append(strLine.substring(8)).toString();
			}
		return strLine;
		}
	public String processNewHeaders(String strLine) throws Throwable
		{
		// Adds one header after the given line, e.g. "X-Bayesian-Probability: 97%".
		return new StringBuffer(strLine).append(CRLF).append(X_BAYESIAN).append(" ").append(intProbability).append("%").toString();
		}
	public String processPost(String strLine) throws Throwable
		{
		return strLine;
		}
	}
