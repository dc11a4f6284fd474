package de.norvania.codecs;

/**
 * Quoted-printable encoding for the "Q" encoded-words of RFC 2047 (=?charset?q?...?=).
 */
public class QuotedPrintableCodec {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public QuotedPrintableCodec() {
	}

	/**
	 * Encodes the bytes as the text of a "Q" encoded-word: a blank becomes '_'; '=', '?', '_',
	 * control characters and bytes from 0x7f on become "=XX" (uppercase hex). No soft line breaks
	 * are inserted, because the result must stay on one header line.
	 */
	public String encode(byte[] bytData) {
		StringBuffer strb = new StringBuffer(bytData.length * 3);
		int b;
		for (int i = 0; i < bytData.length; i++) {
			b = bytData[i] & 0xFF;
			if (b == ' ')
				strb.append('_');
			else if ((b < 0x20) || (b >= 0x7f) || (b == '=') || (b == '?') || (b == '_'))
				strb.append('=').append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0f]);
			else
				strb.append((char)b);
		}
		return strb.toString();
	}
}
