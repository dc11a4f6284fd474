package de.norvania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Reads and writes an ini file.
 * Lines are "key=value" (split at the first '='; key and value trimmed), "[SECTION]" headers,
 * comments starting with ';' or '#', and blank lines. Section "" holds the keys before the first
 * header. A key may be repeated within a section to give several values.
 * Every default asked for a missing key is put into the model, so save() writes it.
 */
public class IniManager {

	private String strFileName = null;
	private boolean blnLoaded = false;            // The file existed and was read
	private long lngLastModified = 0;             // File time at load or save
	private long lngLength = 0;                   // File size at load or save
	private Vector<Section> vecSections = new Vector<Section>(); // In file order

	/**
	 * One section with its entries in file order.
	 */
	private static class Section {
		String strName;
		Vector<String> vecKeys = new Vector<String>();
		Vector<String> vecValues = new Vector<String>();

		Section(String strName) {
			this.strName = strName;
		}
	}

	/**
	 * Reads the file. A missing or unreadable file gives an empty model (hasLoaded() is false).
	 */
	public IniManager(String strFileName) {
		this.strFileName = strFileName;
		getSection("", true);
		load();
	}

	/**
	 * Returns the value, or strDefault if the key is missing.
	 */
	public String getPropertyString(String strSection, String strKey, String strDefault) {
		String strValue = getPropertyString(strSection, strKey);
		if (strValue != null)
			return strValue;
		if (strDefault != null)
			add(strSection, strKey, strDefault);
		return strDefault;
	}

	/**
	 * Returns the value, or null if the key is missing.
	 */
	public String getPropertyString(String strSection, String strKey) {
		Section sec = getSection(strSection, false);
		if (sec == null)
			return null;
		for (int i = 0; i < sec.vecKeys.size(); i++) {
			if (sec.vecKeys.elementAt(i).equalsIgnoreCase(strKey))
				return sec.vecValues.elementAt(i);
		}
		return null;
	}

	/**
	 * Returns the value as int, or intDefault if the key is missing or not a number.
	 */
	public int getPropertyInt(String strSection, String strKey, int intDefault) {
		return HelperExtract.getNumeric(getPropertyString(strSection, strKey, String.valueOf(intDefault)), intDefault);
	}

	/**
	 * Returns the value as boolean (true/yes/on/1 or false/no/off/0), or blnDefault if the key is
	 * missing or has another value.
	 */
	public boolean getPropertyBoolean(String strSection, String strKey, boolean blnDefault) {
		String strValue = getPropertyString(strSection, strKey, String.valueOf(blnDefault)).trim();
		if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("yes")
				|| strValue.equalsIgnoreCase("on") || strValue.equals("1"))
			return true;
		if (strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("no")
				|| strValue.equalsIgnoreCase("off") || strValue.equals("0"))
			return false;
		return blnDefault;
	}

	/**
	 * Returns the value split at ',' as ints, or intDefault if the key is missing or a part is
	 * not a number.
	 */
	public int[] getPropertyIntAsArray(String strSection, String strKey, int[] intDefault) {
		String strJoined = null;
		if (intDefault != null) {
			StringBuffer strb = new StringBuffer();
			for (int i = 0; i < intDefault.length; i++) {
				if (i > 0)
					strb.append(',');
				strb.append(intDefault[i]);
			}
			strJoined = strb.toString();
		}
		String strValue = getPropertyString(strSection, strKey, strJoined);
		if (strValue == null)
			return intDefault;
		String[] strParts = split(strValue);
		int[] intValues = new int[strParts.length];
		try {
			for (int i = 0; i < strParts.length; i++)
				intValues[i] = Integer.parseInt(strParts[i]);
		} catch (NumberFormatException e) {
			return intDefault;
		}
		return intValues;
	}

	/**
	 * Returns the value split at ',', or strDefault if the key is missing.
	 */
	public String[] getPropertyStringAsArray(String strSection, String strKey, String[] strDefault) {
		String strJoined = null;
		if (strDefault != null)
			strJoined = String.join(",", strDefault);
		String strValue = getPropertyString(strSection, strKey, strJoined);
		if (strValue == null)
			return strDefault;
		return split(strValue);
	}

	/**
	 * Returns all values of a key repeated within the section, or strDefault if there is none.
	 */
	public String[] getPropertiesString(String strSection, String strKey, String[] strDefault) {
		String[] strValues = getPropertiesString(strSection, strKey);
		if (strValues.length > 0)
			return strValues;
		if (strDefault == null)
			return null;
		for (int i = 0; i < strDefault.length; i++)
			add(strSection, strKey, strDefault[i]);
		return strDefault;
	}

	/**
	 * Returns all values of a key repeated within the section, in file order; an empty array if
	 * there is none.
	 */
	public String[] getPropertiesString(String strSection, String strKey) {
		Vector<String> vecFound = new Vector<String>();
		Section sec = getSection(strSection, false);
		if (sec != null) {
			for (int i = 0; i < sec.vecKeys.size(); i++) {
				if (sec.vecKeys.elementAt(i).equalsIgnoreCase(strKey))
					vecFound.addElement(sec.vecValues.elementAt(i));
			}
		}
		return vecFound.toArray(new String[0]);
	}

	/**
	 * Returns true if the file existed and was read.
	 */
	public boolean hasLoaded() {
		return blnLoaded;
	}

	/**
	 * Writes the whole model to the file: the keys without section first, then each section.
	 * Errors are reported on System.err.
	 */
	public void save() {
		try (PrintWriter pw = new PrintWriter(new FileWriter(strFileName))) {
			for (int i = 0; i < vecSections.size(); i++) {
				Section sec = vecSections.elementAt(i);
				// Section "" is always the first one.
				if (sec.strName.length() > 0) {
					if (i > 0)
						pw.println();
					pw.println("[" + sec.strName + "]");
				}
				for (int j = 0; j < sec.vecKeys.size(); j++)
					pw.println(sec.vecKeys.elementAt(j) + "=" + sec.vecValues.elementAt(j));
			}
		} catch (IOException e) {
			System.err.println("Cannot save " + strFileName + ": " + e);
		}
		rememberFileState();
	}

	/**
	 * Returns true if the file was changed since it was loaded or saved.
	 */
	public boolean isModified() {
		File fl = new File(strFileName);
		return fl.lastModified() != lngLastModified || fl.length() != lngLength;
	}

	/**
	 * Reads the file into the model.
	 */
	private void load() {
		rememberFileState();
		File fl = new File(strFileName);
		if (!fl.isFile())
			return;
		String strSection = "";
		try (BufferedReader br = new BufferedReader(new FileReader(fl))) {
			String strLine;
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				if (strLine.length() == 0 || strLine.startsWith(";") || strLine.startsWith("#"))
					continue;
				if (strLine.startsWith("[") && strLine.endsWith("]")) {
					strSection = strLine.substring(1, strLine.length() - 1).trim();
					getSection(strSection, true);
					continue;
				}
				int intPos = strLine.indexOf('=');
				if (intPos <= 0)
					continue;
				add(strSection, strLine.substring(0, intPos).trim(), strLine.substring(intPos + 1).trim());
			}
			blnLoaded = true;
		} catch (IOException e) {
			System.err.println("Cannot read " + strFileName + ": " + e);
		}
	}

	private void rememberFileState() {
		File fl = new File(strFileName);
		lngLastModified = fl.lastModified();
		lngLength = fl.length();
	}

	/**
	 * Returns the section with that name (ignoring case), creating it if asked to.
	 */
	private Section getSection(String strSection, boolean blnCreate) {
		if (strSection == null)
			strSection = "";
		for (int i = 0; i < vecSections.size(); i++) {
			Section sec = vecSections.elementAt(i);
			if (sec.strName.equalsIgnoreCase(strSection))
				return sec;
		}
		if (!blnCreate)
			return null;
		Section sec = new Section(strSection);
		vecSections.addElement(sec);
		return sec;
	}

	private void add(String strSection, String strKey, String strValue) {
		Section sec = getSection(strSection, true);
		sec.vecKeys.addElement(strKey);
		sec.vecValues.addElement(strValue);
	}

	/**
	 * Splits a list value at ',' and trims the parts; an empty value gives an empty array.
	 */
	private static String[] split(String strValue) {
		if (strValue.trim().length() == 0)
			return new String[0];
		String[] strParts = strValue.split(",");
		for (int i = 0; i < strParts.length; i++)
			strParts[i] = strParts[i].trim();
		return strParts;
	}
}
