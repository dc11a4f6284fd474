package de.norvania.util;

/**
 * Functions that filter or replace characters in strings.
 */
public class HelperFilter {

	private HelperFilter() {
	}

	/**
	 * Applies backspaces as typed in a telnet session: each '\b' or DEL (0x7f) removes itself and
	 * the character before it, e.g. "helo\b\bxy" gives "hexy".
	 */
	public static final String filterBackspace(String str) {
		// Most lines contain no backspace at all.
		if ((str.indexOf('\b') == -1) && (str.indexOf('\177') == -1))
			return str;
		StringBuffer strb = new StringBuffer(str.length());
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if ((c == '\b') || (c == '\177')) {
				if (strb.length() > 0)
					strb.setLength(strb.length() - 1);
			} else
				strb.append(c);
		}
		return strb.toString();
	}

	/**
	 * Replaces every occurrence of strFind by strReplace. The text is taken literally, not as a
	 * regular expression. An empty strFind leaves the string unchanged.
	 */
	public static final String replaceMore(String str, String strFind, String strReplace) {
		if (strFind.length() == 0)
			return str;
		int intPos = str.indexOf(strFind);
		if (intPos == -1)
			return str;
		StringBuffer strb = new StringBuffer(str.length());
		int intStart = 0;
		while (intPos != -1) {
			strb.append(str.substring(intStart, intPos)).append(strReplace);
			intStart = intPos + strFind.length();
			intPos = str.indexOf(strFind, intStart);
		}
		strb.append(str.substring(intStart));
		return strb.toString();
	}
}
