package de.norvania.util;

/**
 * Functions to format values as text: fixed-width fields, memory sizes, hex digits and wrapped
 * text.
 */
public class HelperFormat {

	private static final String CRLF = "\r\n";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private HelperFormat() {
	}

	/**
	 * Units are powers of 1024; below 1024 the raw count is printed, e.g. 512 gives "512 Bt" and
	 * 1536 gives "1.50 KB". GB and TB need strictly more than their unit, so exactly 1073741824
	 * gives "1024.00 MB".
	 */
	public static final String formatMemoryString(long lngSize) {
		double result = lngSize;
		String tail = " Bt";
		if (lngSize > 1099511627776L) { result = lngSize / 1099511627776D; tail = " TB"; }
		else if (lngSize > 1073741824) { result = lngSize / 1073741824D; tail = " GB"; }
		else if (lngSize >= 1048576) { result = lngSize / 1048576D; tail = " MB"; }
		else if (lngSize >= 1024) { result = lngSize / 1024D; tail = " KB"; }
		if (!tail.equals(" Bt")) {
			//Round Result to 2 digits
			result = Math.round(result*100) / 100D;
			String ret = String.valueOf(result);
			int point = ret.indexOf('.');
			if (point == -1) ret += ".00";
			else {
				int diff;
				// Pads a single decimal to two, e.g. "1.5" becomes "1.50".
				if ((diff = ret.length() - point) < 3) ret += "0";//.0 is 2 positions
				else if (diff > 3) ret = ret.substring(0, point + 2);//.0 is 2 positions
			}
			return new StringBuffer().append(ret).append(tail).toString();
		}
		return new StringBuffer().append(lngSize).append(tail).toString();
	}

	/**
	 * Returns the bytes as lowercase hex, two characters per byte, e.g. {0x0f, (byte)0xa0} gives
	 * "0fa0".
	 */
	public static final String hexDigit(byte[] bytData) {
		StringBuffer strb = new StringBuffer(bytData.length * 2);
		for (int i = 0; i < bytData.length; i++) {
			strb.append(HEX_DIGITS[(bytData[i] >> 4) & 0x0f]);
			strb.append(HEX_DIGITS[bytData[i] & 0x0f]);
		}
		return strb.toString();
	}

	public static String lset(long value, int length, char filler) {
		return lset(Long.toString(value), length, filler);
	}

	/**
	 * Left-aligns str in exactly length characters, padding with filler or truncating, e.g.
	 * lset("ab", 4, '.') gives "ab..". Each char is narrowed to one byte, so only single-byte
	 * characters come back unchanged.
	 */
	public static String lset(String str, int length, char filler) {
		byte fillChar = (byte)filler;
		//Copy string
		int copyLen = str.length();
		if (copyLen > length) copyLen = length;
		byte[] buffer = new byte[length];
		int i;
		for (i=0; i < copyLen; i++) buffer[i] = (byte)str.charAt(i);
		for (i=copyLen++; i < length; i++) buffer[i] = fillChar;

		return new String(buffer);
	}

	public static String rset(long value, int length, char filler) {
		return rset(Long.toString(value), length, filler);
	}

	/**
	 * Right-aligns str in exactly length characters; if too long, the first characters are kept,
	 * e.g. rset("12345", 3, '0') gives "123".
	 */
	public static String rset(String str, int length, char filler) {
		byte fillChar = (byte)filler;
		//Copy string
		int copyLen = str.length();
		if (copyLen > length) copyLen = length;
		byte[] buffer = new byte[length];
		int i;
		for (i=0; i < (length-copyLen); i++) buffer[i] = fillChar;
		for (i=0; i < copyLen; i++) buffer[i+length-copyLen] = (byte)str.charAt(i);

		return new String(buffer);
	}

	/**
	 * Word-wraps each line of strText to at most intWidth characters, breaking at blanks.
	 * Existing line breaks (CRLF, LF or CR) are kept; all lines of the result end with CRLF,
	 * except a last line that had no line break. A word longer than intWidth is not cut.
	 */
	public static final String rewrap(String strText, int intWidth) {
		StringBuffer strb = new StringBuffer(strText.length() + 32);
		int intLen = strText.length();
		int intStart = 0;
		int intEnd;
		while (intStart < intLen) {
			intEnd = intStart;
			while ((intEnd < intLen) && (strText.charAt(intEnd) != '\r') && (strText.charAt(intEnd) != '\n'))
				intEnd++;
			rewrapLine(strb, strText.substring(intStart, intEnd), intWidth);

			// Take over the line break; CRLF counts as one.
			if (intEnd < intLen) {
				strb.append(CRLF);
				if ((strText.charAt(intEnd) == '\r') && (intEnd + 1 < intLen) && (strText.charAt(intEnd + 1) == '\n'))
					intEnd++;
				intEnd++;
			}
			intStart = intEnd;
		}
		return strb.toString();
	}

	/**
	 * Appends one line without line breaks, wrapped at the last blank that keeps a part within
	 * intWidth. The blank at a break is dropped.
	 */
	private static void rewrapLine(StringBuffer strb, String strLine, int intWidth) {
		int intPos;
		while (strLine.length() > intWidth) {
			intPos = strLine.lastIndexOf(' ', intWidth);
			if (intPos <= 0) {
				// The first word is too long: break after it
				intPos = strLine.indexOf(' ', intWidth);
				if (intPos == -1)
					break;
			}
			strb.append(strLine.substring(0, intPos)).append(CRLF);
			strLine = strLine.substring(intPos + 1);
		}
		strb.append(strLine);
	}
}
