package de.norvania.util;

/**
 * Functions to extract parts of strings: mail addresses, host:port pairs, numbers and header
 * values.
 */
public class HelperExtract {

	private HelperExtract() {
	}

	/**
	 * Returns the domain part of "user@domain", split at the last '@'.
	 * Without '@' the result is "", never null.
	 */
	public static final String splitUserName_getDomain(String strAddress) {
		int intPos = strAddress.lastIndexOf('@');
		if (intPos == -1)
			return "";
		return strAddress.substring(intPos + 1);
	}

	/**
	 * Returns the user part of "user@domain", split at the last '@'.
	 * Without '@' the whole string is returned.
	 */
	public static final String splitUserName_getUser(String strAddress) {
		int intPos = strAddress.lastIndexOf('@');
		if (intPos == -1)
			return strAddress;
		return strAddress.substring(0, intPos);
	}

	/**
	 * Returns the host of "host:port", e.g. "*:110" gives "*".
	 * Without ':' the whole string is the host.
	 */
	public static final String splitIP_getHost(String strHostPort) {
		int intPos = strHostPort.lastIndexOf(':');
		if (intPos == -1)
			return strHostPort;
		return strHostPort.substring(0, intPos);
	}

	/**
	 * Returns the port of "host:port", e.g. "localhost:411" gives 411.
	 * Without ':' or with a non-numeric port intDefault is returned.
	 */
	public static final int splitIP_getPort(String strHostPort, int intDefault) {
		int intPos = strHostPort.lastIndexOf(':');
		if (intPos == -1)
			return intDefault;
		return getNumeric(strHostPort.substring(intPos + 1), intDefault);
	}

	/**
	 * Parses an int. Null, empty or unparsable input gives intDefault.
	 */
	public static final int getNumeric(String str, int intDefault) {
		if (str == null)
			return intDefault;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return intDefault;
		}
	}

	/**
	 * Splits an RFC 822 address list (the value of a To:, CC: or similar header) and returns the
	 * bare addresses, e.g. "\"Muster, Max\" &lt;max@mail.example&gt;, a@b.example" gives
	 * "max@mail.example" and "a@b.example".
	 * Commas inside quotes, angle brackets and (comments) do not split. Empty entries are dropped,
	 * so empty input gives an empty array.
	 */
	public static final String[] getRFC822_Recipients(String strValue) {
		VectorString vecResult = new VectorString();
		StringBuffer strbPart = new StringBuffer();
		boolean blnQuote = false;
		boolean blnAngle = false;
		int intComment = 0;
		char c;
		for (int i = 0; i < strValue.length(); i++) {
			c = strValue.charAt(i);
			if (blnQuote) {
				// A backslash escapes the next character inside quotes.
				if ((c == '\\') && (i + 1 < strValue.length())) {
					strbPart.append(c);
					c = strValue.charAt(++i);
				} else if (c == '"')
					blnQuote = false;
			} else if (intComment > 0) {
				if (c == '(')
					intComment++;
				else if (c == ')')
					intComment--;
				// Comments are left out of the part.
				continue;
			} else if (c == '"')
				blnQuote = true;
			else if (c == '(') {
				intComment++;
				continue;
			} else if (c == '<')
				blnAngle = true;
			else if (c == '>')
				blnAngle = false;
			else if ((c == ',') && !blnAngle) {
				addRFC822_Address(vecResult, strbPart.toString());
				strbPart.setLength(0);
				continue;
			}
			strbPart.append(c);
		}
		addRFC822_Address(vecResult, strbPart.toString());

		String[] strResult = new String[vecResult.size()];
		vecResult.copyInto(strResult);
		return strResult;
	}

	/**
	 * Adds the bare address of one list entry: the text inside the last &lt;...&gt; if present,
	 * else the trimmed entry.
	 */
	private static void addRFC822_Address(VectorString vecResult, String strPart) {
		String strAddress = strPart.trim();
		int intStart = strAddress.lastIndexOf('<');
		if (intStart != -1) {
			int intEnd = strAddress.indexOf('>', intStart);
			if (intEnd == -1)
				intEnd = strAddress.length();
			strAddress = strAddress.substring(intStart + 1, intEnd).trim();
		}
		if (strAddress.length() > 0)
			vecResult.addElement(strAddress);
	}

	/**
	 * Returns the text before the first strDelim, or the whole string if strDelim is absent.
	 */
	public static final String getLeft(String str, String strDelim) {
		int intPos = str.indexOf(strDelim);
		if (intPos == -1)
			return str;
		return str.substring(0, intPos);
	}

	/**
	 * Returns the text after the last strDelim, or "" if strDelim is absent,
	 * e.g. getRight("a.b.Scanner", ".") gives "Scanner".
	 */
	public static final String getRight(String str, String strDelim) {
		int intPos = str.lastIndexOf(strDelim);
		if (intPos == -1)
			return "";
		return str.substring(intPos + strDelim.length());
	}
}
