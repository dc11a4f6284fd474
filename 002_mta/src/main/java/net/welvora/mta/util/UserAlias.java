package net.welvora.mta.util;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Resolves aliase using an alias-list. All aliases are lowercased, but not case sensitive.
 *
 * IMPORTANT!
 * Cant do mailinglist
 */
public class UserAlias {

	/** Resolved aliases. */
	private Hashtable hshAlias = null;

	/** Optional LogContext. */
	private LogContext logContext = null;

	/** Files already read. */
	private Vector vecFilesRead = null;

	/** Resolved. */
	private Vector vecResolved = null;

	/** Recursion. */
	private int intDepth = 0;
	/**
	 * resolve0 returns when intDepth exceeds this value, so at most 6 nested lookups run. Deeper
	 * names are dropped, not returned.
	 */
	private static final int MAX_DEPTH = 5;

	/**
	 * Constructor, reads all aliases. Parsing errors are ignored. Empty lines or
	 * comments are alowed.
	 *
	 * @param strMasterAliase The string array with all aliases
	 */
	public UserAlias(String strMasterAliase[]) {
		this(strMasterAliase, null);
	} /* el. of UserAlias(strMasterAliase) */

	/**
	 * Constructor, reads all aliases. Include errors are logged to the
	 * LogContext. Empty lines or comments are alowed.
	 *
	 * @param strMasterAliase The string array with all aliases
	 * @param log The LogContext for logging
	 */
	public UserAlias(String strMasterAliase[], LogContext log) {

		logContext = log;
		hshAlias = new Hashtable();
		vecFilesRead = new Vector();

		// Include files are read recursively from here. Because of that, hshAlias and vecFilesRead
		// must already exist.
		readAliases(strMasterAliase);

	} /* el. of UserAlias(strMasterAliase,log) */

	/**
	 * Adds an alias to the hshAlias. If there are multiple aliase with this names, the second and
	 * every further entry is added converted to comma seperated entries:
	 *
	 * Example:
	 *   test2@local ->hans@local.local
	 *   test2@local ->willi@local.local
	 *
	 * is converted to
	 *   test2@local ->hans@local.local, willi@local.local
	 *
	 */
	private void addAlias(String strAlias, String strResolved) {

		// A repeated left side extends the entry: "a: x" then "a: y" gives "x, y".
		String strPrevious = (String) hshAlias.get(strAlias);
		if (strPrevious == null) {
			hshAlias.put(strAlias, strResolved);
		} else {
			hshAlias.put(
				strAlias,
				strPrevious + ", " + strResolved);
		}

	} /* el. of addAlias(strAlias, strResolved) */

	/**
	 * Add all aliase found in the file. This are global aliase, e.g. :include
	 */
	private void addIncludeAliases(String strFile) {

		// Check
		File fl = new File(strFile);
		if (!fl.exists()) {
			return;
		}
		String strFilePath = fl.getAbsolutePath();
		// Each absolute path is read at most once for both kinds of include. This also stops
		// include cycles.
		if (vecFilesRead.indexOf(strFilePath) != -1) {
			if (logContext != null) {
				logContext.write("! double include of " + strFilePath + " ignored");
			}
			return;
		}
		// Store
		vecFilesRead.addElement(strFilePath);

		// Lesen
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fl));
			String strBuffer = null;

			// erstmal alles in ein Vector, dann geht readAliases
			// mit einem Array
			Vector lineVec = new Vector();
			while ((strBuffer = br.readLine()) != null) {
				strBuffer = strBuffer.trim();
				// Leerzeilen? sinnlos
				if (strBuffer.length() < 2) {
					continue;
				}
				if (strBuffer.startsWith("#")) {
					continue;
				}
				// Jetzt ist alias eine evt. gültige Aliaszeile?
				lineVec.addElement(strBuffer);
			}
			
			// Lesen
			String lines[] = new String[lineVec.size()];
			// The lines are parsed as alias definitions, so an included file may itself hold
			// further includes.
			lineVec.copyInto(lines);
			readAliases(lines);
			
		} catch (IOException e) {
			if (logContext != null) {
				logContext.write("? alias:addInclude " + e.getMessage());
			}
		} finally {
			Helper.close(br);
		}

	} /* el. of addIncludeAliases(strFile) */

	/**
	 * Add the aliase found in the file to the alias. Treated as aliase line,
	 * but only once (not recursively)
	 */
	private void addIncludeForAlias(String strAlias, String strFile) {

		// Check
		File fl = new File(strFile);
		if (!fl.exists()) {
			return;
		}
		String strFilePath = fl.getAbsolutePath();
		if (vecFilesRead.indexOf(strFilePath) != -1) {
			if (logContext != null) {
				logContext.write("! double include of " + strFilePath + " ignored");
			}
			return;
		}
		// Store
		vecFilesRead.addElement(strFilePath);

		// Lesen
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fl));
			String strBuffer = null;

			while ((strBuffer = br.readLine()) != null) {
				strBuffer = strBuffer.trim();
				// Leerzeilen? sinnlos
				if (strBuffer.length() < 2) {
					continue;
				}
				if (strBuffer.startsWith("#")) {
					continue;
				}
				// Jetzt ist alias eine evt. gültige Aliaszeile?
				addAlias(strAlias, strBuffer);

			}
		} catch (IOException e) {
			if (logContext != null) {
				logContext.write("? alias:addInclude " + e.getMessage());
			}
		} finally {
			Helper.close(br);
		}

	} /* el. of addIncludeForAlias(strAlias, strFile) */

	/**
	 * Returns the left side of an alias
	 *
	 * @param alias An alias line. Must contain a : .
	 */
	private String getLeft(String alias) {

		// The search starts at index 1, so ":include: /a" splits at index 8 and the left side is
		// ":include".
		int intPos = alias.indexOf(":", 1);
		if (intPos == -1) {
			return null;
		}
		String strLeft = alias.substring(0, intPos);
		strLeft = strLeft.trim();
		if (strLeft.length() == 0) {
			return null;
		}
		return strLeft.toLowerCase();

	} /* el. of getLeft(alias) */

	/**
	 * Returns the right side of an alias
	 *
	 * @param alias An alias line. Must contain a : .
	 */
	private String getRight(String alias) {

		// The search starts at 0. For ":include: /a" this gives "include: /a", and for "u:
		// :include:/a" it gives ":include:/a". Include paths are lowercased too.
		int intPos = alias.indexOf(":");
		if (intPos == -1) {
			return null;
		}
		String strRight = alias.substring(intPos + 1);
		strRight = strRight.trim();
		if (strRight.length() == 0) {
			return null;
		}
		return strRight.toLowerCase();

	} /* el. of getRight(alias) */

	/**
	 * Test
	 */
	public static void main(String[] args) {
		Vector list = new Vector();
		list.addElement("test1: :include:n:\\alias.txt");
		list.addElement("postmaster: admin@mailhost.example");
		list.addElement("news:       postmaster");
		list.addElement("newsadmin:  postmaster");
		list.addElement("newsadm:    postmaster");
		list.addElement("webmaster:  postmaster, webadmin@mailhost.example");
		list.addElement("mail:\t\tpostmaster");
		list.addElement("root:       postmaster");

		String arr[] = new String[list.size()];
		list.copyInto(arr);
		UserAlias ua = new UserAlias(arr);

		String strResolve = "admin@mailhost.example";
		String res[] = ua.resolve(strResolve);
		for (int i = 0; i < res.length; i++) {
			System.out.println(i + " " + strResolve + " " + res[i]);
		}
		System.out.println("**end**");

	} /* el. of main */

	/**
	 * Read given aliase definitions
	 *
	 * @param strAliase The aliase lines
	 */
	private void readAliases(String[] strAliase) {

		for (int i = 0; i < strAliase.length; i++) {
			String strLeft = getLeft(strAliase[i]);
			String strRight = getRight(strAliase[i]);
			if (strLeft == null || strRight == null) {
				continue;
			}

			// Global include?
			if (strLeft.toLowerCase().startsWith(":include")) {
				// Removes the 8 characters of "include:", so "include: /a" becomes "/a".
				strRight = strRight.substring(8).trim();
				addIncludeAliases(strRight);
				continue;
			}

			// Local include?
			// user:         :include:d:\ZEROTOASTER\ALIAS\USER.TXT
			if (strRight.toLowerCase().startsWith(":include:")) {
				// Removes the 9 characters of ":include:", so ":include:d:\x.txt" becomes
				// "d:\x.txt".
				strRight = strRight.substring(9).trim();
				addIncludeForAlias(strLeft, strRight);
				continue;
			}

			// Mailinglist nicht auflösen
			if (strRight.startsWith(":")) {
				continue;
			}

			addAlias(strLeft, strRight);
		}
	} /* el. of readAliases */

	/**
	 * Lookup given (E-mail) name in alias list. Does recursive aliase lookup,
	 * but no mailinglist support (right hand side mailinglist definitions are
	 * skipped).
	 *
	 * @param strName The name (E-mail address) to check.
	 * @return An array (0...n) with all aliases or the given alias name, if
	 * there is no aliase available.
	 */
	public String[] resolve(String strName) {

		// Die aufgelösten Aliase
		vecResolved = new Vector();
		// Only the requested name is lowercased. Results are collected fresh for each call and
		// duplicates are kept.
		resolve0(strName.toLowerCase());
		String strResolved[] = new String[vecResolved.size()];
		vecResolved.copyInto(strResolved);
		return strResolved;
	} /* el. of resolve(strName) */

	/**
	 * Löst ein Alias rekursiv auf.
	 */
	private void resolve0(String strName) {

		// Rekursionen max. 5
		if (intDepth > MAX_DEPTH) {
			// A circular alias such as "a: b" with "b: a" also ends here.
			if (logContext != null) {
				logContext.write("? Alias: over-recursion ignored");
			}
			return;
		}

		intDepth++;
		String strData = (String) hshAlias.get(strName);

		// Whoa, nicht gefunden
		if (strData == null) {
			// A name without an entry is a leaf. An unknown name therefore comes back as the only
			// element.
			vecResolved.addElement(strName);
			intDepth--;
			return;
		}

		// Das Alias auflösen
		// z.B. info --> postmaster, root, admin
		StringTokenizer strt = new StringTokenizer(strData, ",");
		while (strt.hasMoreTokens()) {

			String strToken = strt.nextToken();
			resolve0(strToken.trim());
		}

		intDepth--;
	} /* el. of resolve0 */
}
