package de.norvania.util;

/**
 * Useful validation functions.
 */
public class HelperValidate {

	/**
	 * Validates if a string is an IP.
	 * Format: ddd.ddd.ddd.ddd
	 */
	public static final boolean isIP(String value) {
		int numDots = 0;

		char[] chars = value.toCharArray();
		char c;
		int intOctet;
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			if (c < '0')
				return false;
			if (c > '9')
				return false;

			intOctet = 0;
			while (c != '.') {
				if (c < '0')
					return false;
				if (c > '9')
					return false;
				// Converts the digit char to its value, e.g. "192" gives 1, 19, 192.
				intOctet = intOctet * 10 + c - 48;
				i++;
				if (i >= chars.length)
					break;
				c = chars[i];
			}
			if (intOctet > 255)
				return false;
			numDots++;
		}
		if (numDots != 4)
			return false;
		// Rejects "1.2.3.4.", which still counts four numbers.
		if (value.endsWith("."))
			return false;
		return true;
	}

	/**
	 * Validates is a character is a valid numeric character.
	 */
	public static boolean isNumeric(char nextChar) {
		if (!Character.isDigit(nextChar) && (nextChar != '.'))
			return false;
		else
			return true;
	}

	/**
	 * Validates if a string is a valid numeric value.
	 */
	public static boolean isNumeric(String value) {
		// Null and empty strings are never numeric.
		if (value == null)
			return false;
		if (value.length() == 0)
			return false;
		for (int i = 0; i < value.length(); i++) {
			if (!isNumeric(value.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Compares a string against a pattern where the *-operator means any number of any characters.
	 */
	public static final boolean patternMatch(String value, String pattern) {

		// Matching ignores case.
		value = value.toLowerCase();
		pattern = pattern.toLowerCase();

		int pos;
		int next;
		int end;
		int i;

		if (pattern.indexOf('*') == -1)
			return value.equals(pattern);
		end = pattern.length();
		i = 0;
		pos = 0;
		boolean fuzzy = false;
		String s;
		while (i < end) {
			if (pattern.charAt(i) == '*') {
				fuzzy = true;
				i++;
			} else {
				next = pattern.indexOf('*', i);
				if (next == -1)
					next = end;
				s = pattern.substring(i, next);
				i = next;
				// After a '*' the segment may start anywhere from pos; only the leading segment
				// lands in the else branch, so it must match at offset 0. The last segment must
				// end value, so its last occurrence is taken.
				if (fuzzy) {
					pos = value.indexOf(s, pos);
					if (pos == -1)
						return false;
					if (next == end)
						pos = value.lastIndexOf(s);
					pos += s.length();
				} else {
					if (!value.regionMatches(false, 0, s, 0, s.length()))
						return false;
					pos += s.length();
				}
				fuzzy = false;
			}
		}
		// A trailing '*' accepts any rest; otherwise the last segment must end at the end of
		// value, e.g. "*.txt" on "a.txt" gives pos 5.
		if (fuzzy)
			return true;
		else
			return pos == value.length();
	}

	/**
	 * Validates a file name.
	 */
	public static final String validateFileName(String name) {
		name = name.trim();
		char c;
		if (name.length() == 0)
			return null;
		boolean ok = true;
		for (int i = 0; (i < name.length()) && ok; i++) {
			c = name.charAt(i);
			// Only printable ASCII, ' ' through '~', is accepted.
			if (c < ' ')
				return null;
			if (c > '~')
				return null;
		}
		return name;
	}

	/**
	 * Validates a domain name according to RFC 822.
	 */
	public static final String validateRFC822_Domain(String domainName) {
		char c;
		String originalName = domainName;
		domainName = domainName.toLowerCase().trim();
		if (domainName.startsWith("[") && domainName.endsWith("]")) {
			domainName = domainName.substring(1);
			domainName = domainName.substring(0, domainName.length() - 1);
			if (isIP(domainName))
				return originalName;
			else
				return null;
		} else {
			for (int i = 0; i < domainName.length(); i++) {
				c = domainName.charAt(i);
				// Only '-', '.', digits and lowercase letters pass.
				if ((c < '0') && (c != '-') && (c != '.'))
					return null;
				if ((c > '9') && (c < 'a'))
					return null;
				if (c > 'z')
					return null;
			}
			int pos = domainName.indexOf(".");
			if (pos == -1)
				return null;
			if (domainName.length() - pos < 3)
				return null; // at least two characters have to follow the first dot
			if (pos < 1)
				return null; // we also need a domain name.

			return domainName;
		}
	}

	/**
	 * Validates an email address.
	 */
	public static final String validateRFC822_User(String eMailAddress) {
		eMailAddress = eMailAddress.toLowerCase().trim();

		int percentPos = eMailAddress.indexOf("%");
		int atPos = eMailAddress.indexOf("@");
		// '%' stands in for '@' only when no '@' is present.
		if ((percentPos != -1) && (atPos == -1)) {
			eMailAddress = eMailAddress.replace('%', '@');
		}
		String domain = HelperValidate.validateRFC822_Domain(HelperExtract.splitUserName_getDomain(eMailAddress));
		if (domain == null)
			return null;
		String name = HelperExtract.splitUserName_getUser(eMailAddress);
		char c;
		for (int i = 0; i < name.length(); i++) {
			c = name.charAt(i);
			if (c < ' ')
				return null;
			if (c > 'z')
				return null;
		}
		return name + "@" + domain;
	}
	
}
