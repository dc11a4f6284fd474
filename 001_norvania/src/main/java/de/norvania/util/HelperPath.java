package de.norvania.util;

/**
 * Functions for file paths.
 */
public class HelperPath {

	private HelperPath() {
	}

	/**
	 * Returns the file name: the part after the last '/' or '\', or the whole path if it has
	 * neither.
	 */
	public static final String splitPath_getFile(String strPath) {
		int intPos = Math.max(strPath.lastIndexOf('/'), strPath.lastIndexOf('\\'));
		return strPath.substring(intPos + 1);
	}

	/**
	 * Turns both slash kinds into strSeparator and collapses doubled separators, e.g.
	 * pathFixup("tmp/\\x", "/") gives "tmp/x". A double separator at the very start (UNC path)
	 * is kept. Null gives null.
	 */
	public static final String pathFixup(String strPath, String strSeparator) {
		if (strPath == null) return null;
		StringBuffer strb = new StringBuffer(strPath.length() + 8);
		boolean blnLastSep = false;
		char c;
		for (int i = 0; i < strPath.length(); i++) {
			c = strPath.charAt(i);
			if ((c == '/') || (c == '\\')) {
				if (blnLastSep && (i > 1))
					continue;
				strb.append(strSeparator);
				blnLastSep = true;
			} else {
				strb.append(c);
				blnLastSep = false;
			}
		}
		return strb.toString();
	}
}
