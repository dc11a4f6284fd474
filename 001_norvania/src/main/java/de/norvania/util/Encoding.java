package de.norvania.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes and decodes strings. Instances come from createEncodingInstance.
 * Strings are mapped 1:1 to bytes (ISO-8859-1), so characters such as '\0' survive.
 */
public abstract class Encoding {

	/**
	 * Returns an instance for the named encoding. Only "base64" is known (case is ignored).
	 * @throws IllegalArgumentException for any other name
	 */
	public static Encoding createEncodingInstance(String strName) {
		if ("base64".equalsIgnoreCase(strName))
			return new Base64Encoding();
		throw new IllegalArgumentException("Unknown encoding: " + strName);
	}

	public abstract String encodeString(String str);

	public abstract String decodeString(String str);

	/**
	 * Releases the instance. Nothing to release here.
	 */
	public void dispose() {
	}

	/**
	 * Base64 (RFC 4648) without line breaks.
	 */
	private static class Base64Encoding extends Encoding {

		public String encodeString(String str) {
			return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.ISO_8859_1));
		}

		/**
		 * Surrounding blanks are ignored. Invalid input, such as the "*" a client sends to cancel
		 * AUTH, gives "".
		 */
		public String decodeString(String str) {
			try {
				return new String(Base64.getDecoder().decode(str.trim()), StandardCharsets.ISO_8859_1);
			} catch (IllegalArgumentException e) {
				return "";
			}
		}
	}
}
