/*
 * Checks the Bayesian spam filter end to end and through its two static helpers. Word records and
 * a per-user config are written as exported record strings under key-data types through the remote
 * admin client. Mails sent over SMTP are then fetched over POP3 to see how the filter changed or
 * removed them. The static tests pin down the probability combination and the choice of action
 * from the thresholds.
 */
package net.welvora.mta.mailfilters;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import net.welvora.mta.MtaServer;
import net.welvora.mta.storage.RemoteStorageManager_Client;

class BayesianFilterTest {
	/**
	 * Builds one word record and stores it with the user and the word as the two keys; the header
	 * and body flags say which part of a mail is tested for the word.
	 */
	private static void word(RemoteStorageManager_Client rsm, String strUser, String strWord, int intProb, boolean blnHeader, boolean blnBody) {
		BayesianFilterRecord bfr = new BayesianFilterRecord();
		bfr.setWord(strWord);
		bfr.setUserName(strUser);
		bfr.setProbability(intProb);
		bfr.setTestHeader(blnHeader);
		bfr.setTestBody(blnBody);
		rsm.keyDataWrite("BAYESIAN_FILTER_RECORD", strUser, strWord, bfr.recordExport());
	}

	/**
	 * Two thresholds: a combined probability of 50 to 89 marks the mail and 90 or more deletes it,
	 * as the action test below pins down.
	 */
	private static BayesianFilterConfig config() {
		BayesianFilterConfig bfc = new BayesianFilterConfig();
		bfc.setProbability_1(50);
		bfc.setAction_1(BayesianFilterConfig.ACTION_MARK);
		bfc.setProbability_2(90);
		bfc.setAction_2(BayesianFilterConfig.ACTION_DELETE);
		return bfc;
	}

	@Test
	void mailsAreMarkedDeletedOrLeftByRecipientConfig() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			srv.domain("bayes.test");
			srv.user("bob@bayes.test", "pw");
			srv.user("amy@bayes.test", "pw");
			RemoteStorageManager_Client rsm = srv.admin();
			rsm.keyDataWrite("BAYESIAN_FILTER_CONFIG", "bob@bayes.test", "config", config().recordExport());
			word(rsm, "bob@bayes.test", "offer", 60, true, false);
			word(rsm, "bob@bayes.test", "viagra", 95, false, true);

			// This mail hits offer in its header (60) and viagra in its body (95); together they
			// combine to 97, which is at least 90, so bob's copy is deleted.
			String strSpam = "Subject: offer\r\n\r\nbuy viagra";
			assertTrue(srv.send("x@remote.test", "bob@bayes.test", strSpam).startsWith("250"));
			srv.waitFor("# Bayesian filter deleted message to bob@bayes.test", 30);
			// Only offer matches here, giving 60, which lies between 50 and 89, so the mail is
			// marked and gets the probability header.
			assertTrue(srv.send("x@remote.test", "bob@bayes.test", "Subject: special offer\r\n\r\nhello").startsWith("250"));
			// amy has no filter config or words, so the same spam text reaches her unchanged.
			assertTrue(srv.send("x@remote.test", "amy@bayes.test", strSpam).startsWith("250"));

			String[] strBob = srv.fetch("bob@bayes.test", "pw", 1);
			assertEquals(1, strBob.length);
			assertTrue(strBob[0].contains("Subject: **SPAM** special offer\n"), strBob[0]);
			assertTrue(strBob[0].contains("X-Bayesian-Probability: 60%\n"), strBob[0]);
			String[] strAmy = srv.fetch("amy@bayes.test", "pw", 1);
			assertTrue(strAmy[0].contains("Subject: offer\n"), strAmy[0]);
			assertFalse(strAmy[0].contains("X-Bayesian"), strAmy[0]);

			BayesianFilterRecord bfr = new BayesianFilterRecord();
			bfr.recordImport(rsm.keyDataRead("BAYESIAN_FILTER_RECORD", "bob@bayes.test", "offer"));
			// Two uses: one by the deleted mail and one by the marked one; amy's mail does not
			// touch bob's word record.
			assertEquals(2, bfr.getTimesUsed());
			assertTrue(bfr.getLastUsed() > 0);
		}
	}

	@Test
	void probabilitiesCombineNaiveBayes() {
		Vector vec = new Vector();
		// An empty list gives 0 and a single value gives itself. The expected numbers fit the
		// product rule p1·p2/(p1·p2+(1-p1)(1-p2)): 0.6 and 0.95 give 0.57/0.59 ≈ 97, and adding
		// 0.05 gives 0.0285/0.0475 = 60.
		assertEquals(0, BayesianFilter.combine(vec));
		vec.addElement(Integer.valueOf(60));
		assertEquals(60, BayesianFilter.combine(vec));
		vec.addElement(Integer.valueOf(95));
		assertEquals(97, BayesianFilter.combine(vec));
		vec.addElement(Integer.valueOf(5));
		assertEquals(60, BayesianFilter.combine(vec));
	}

	@Test
	void higherThresholdWinsThenLowerElseDeliver() {
		BayesianFilterConfig bfc = config();
		// 49 is below both thresholds, so the mail is delivered; 50 and 89 reach only the lower
		// threshold; 90 reaches the higher one, which takes precedence.
		assertEquals(BayesianFilterConfig.ACTION_DELIVER, BayesianFilter.action(bfc, 49));
		assertEquals(BayesianFilterConfig.ACTION_MARK, BayesianFilter.action(bfc, 50));
		assertEquals(BayesianFilterConfig.ACTION_MARK, BayesianFilter.action(bfc, 89));
		assertEquals(BayesianFilterConfig.ACTION_DELETE, BayesianFilter.action(bfc, 90));
	}
}
