package de.norvania.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that strings are appended to.
 */
public class ByteString {

	private byte[] bytBuffer;
	private int intLength = 0;

	public ByteString(int intInitialCapacity) {
		bytBuffer = new byte[intInitialCapacity];
	}

	/**
	 * Appends the string with a fixed 8-bit mapping (ISO-8859-1); other characters become '?'.
	 */
	public void append(String str) {
		append(str.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Appends the string encoded in strCharset.
	 */
	public void append(String str, String strCharset) throws UnsupportedEncodingException {
		append(str.getBytes(strCharset));
	}

	private void append(byte[] bytData) {
		if (intLength + bytData.length > bytBuffer.length)
			bytBuffer = Arrays.copyOf(bytBuffer, Math.max(intLength + bytData.length, bytBuffer.length * 2));
		System.arraycopy(bytData, 0, bytBuffer, intLength, bytData.length);
		intLength += bytData.length;
	}

	/**
	 * Returns the number of bytes used.
	 */
	public int getLength() {
		return intLength;
	}

	/**
	 * Cuts the content to intNewLength bytes.
	 * @throws IndexOutOfBoundsException if intNewLength is negative or above getLength()
	 */
	public void setLength(int intNewLength) {
		if ((intNewLength < 0) || (intNewLength > intLength))
			throw new IndexOutOfBoundsException("Length " + intNewLength + " not in 0.." + intLength);
		intLength = intNewLength;
	}

	/**
	 * Returns a copy of exactly getLength() bytes.
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(bytBuffer, intLength);
	}

	/**
	 * Returns the backing array without copying. It may be longer than getLength(); only the
	 * first getLength() bytes are content.
	 */
	public byte[] getInternalByteArray() {
		return bytBuffer;
	}
}
