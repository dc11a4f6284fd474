/*
 * Pins down edge cases of the helpers in nested groups: address and host:port splitting, list
 * parsing and pattern matching, IP_Network parsing and matching, and fixed-width padding. Each
 * assertion covers a missing delimiter, bad number, null or oversized input that callers depend
 * on.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Rules the callers rely on: HelperExtract splits, IP_Network matching and fixed-width fields.
 */
class HelperRulesTest {

	@Nested
	class Extract {
		@Test
		void userNameWithoutAtGivesEmptyDomainAndWholeUser() {
			assertEquals("", HelperExtract.splitUserName_getDomain("postmaster"));
			assertEquals("postmaster", HelperExtract.splitUserName_getUser("postmaster"));
			// The split is at the last '@', so the user part keeps the earlier '@'.
			assertEquals("dom.example", HelperExtract.splitUserName_getDomain("a@b@dom.example"));
			assertEquals("a@b", HelperExtract.splitUserName_getUser("a@b@dom.example"));
		}

		@Test
		void hostPortFallsBackToDefault() {
			assertEquals("*", HelperExtract.splitIP_getHost("*:110"));
			assertEquals(110, HelperExtract.splitIP_getPort("*:110", 25));
			assertEquals("*", HelperExtract.splitIP_getHost("*"));
			assertEquals(411, HelperExtract.splitIP_getPort("localhost", 411));
			// A port that is not a number falls back to the default, just as a missing port does.
			assertEquals(25, HelperExtract.splitIP_getPort("host:abc", 25));
			assertEquals(20, HelperExtract.getNumeric(null, 20));
		}

		@Test
		void recipientListGivesBareAddresses() {
			// Commas inside quotes or parentheses do not split entries, and the brackets inside
			// the quoted name are ignored; only the address in the final <...> is kept.
			String strValue = "\"Muster, Max\" <max@mail.example>, erika@shop.example,"
					+ " \"x <y>\" <z@q.example> (Comment, z)";
			assertArrayEquals(new String[] { "max@mail.example", "erika@shop.example", "z@q.example" },
					HelperExtract.getRFC822_Recipients(strValue));
			// Blank input gives an empty array, not null.
			assertEquals(0, HelperExtract.getRFC822_Recipients(" ").length);
		}

		@Test
		void leftUsesFirstAndRightUsesLastDelimiter() {
			assertEquals("Scanner", HelperExtract.getRight("net.welvora.av.Scanner", "."));
			// With no delimiter, getRight gives "" but getLeft gives the whole string.
			assertEquals("", HelperExtract.getRight("noDelimiter", ","));
			assertEquals("host ", HelperExtract.getLeft("host #a#b", "#"));
			assertEquals("whole", HelperExtract.getLeft("whole", "#"));
		}

		@Test
		void patternLastSegmentEndsValue() {
			assertTrue(HelperValidate.patternMatch("Mail.TXT.txt", "*.txt"));
			assertTrue(HelperValidate.patternMatch("a.log.b.log", "a*b*.log"));
			// "ab" and "ba" would have to share the middle 'b', so the last segment must start
			// after the first one ends.
			assertFalse(HelperValidate.patternMatch("aba", "ab*ba"));
		}
	}

	@Nested
	class Network {
		@Test
		void instanceAndStaticMatch() {
			IP_Network ipn = new IP_Network(" 192.168.0.0 , 255.255.255.0 ");
			assertTrue(ipn.match("192.168.0.77"));
			assertFalse(ipn.match("192.168.1.1"));
			// IPv6 and null give false instead of throwing.
			assertFalse(ipn.match("fe80::1"));
			assertFalse(ipn.match(null));
			assertEquals("192.168.0.0,255.255.255.0", ipn.toString());
			assertTrue(new IP_Network("10.0.0.1").match("10.0.0.1"));
			assertFalse(new IP_Network("10.0.0.1").match("10.0.0.2"));
			assertTrue(IP_Network.match("10.0.0.0,255.0.0.0", "10.9.8.7"));
			// The static form also turns a bad network spec into false.
			assertFalse(IP_Network.match("no network", "10.9.8.7"));
		}

		@Test
		void badInputThrows() {
			// The constructor throws for three parts or a part above 255, unlike match.
			assertThrows(RuntimeException.class, () -> new IP_Network("1.2.3,255.0.0.0"));
			assertThrows(RuntimeException.class, () -> new IP_Network("1.2.3.4,256.0.0.0"));
			assertThrows(RuntimeException.class, () -> IP_Network.stringToLong("100"));
			assertThrows(RuntimeException.class, () -> IP_Network.stringToLong("1.2.3.4."));
			assertEquals(0xffffffffL, IP_Network.stringToLong("255.255.255.255"));
			// -1L << 9 clears the low 9 bits; masked to 32 bits this is 0xfffffe00, which is
			// 255.255.254.0.
			assertEquals("255.255.254.0", IP_Network.longToString(-1L << 9 & 0xffffffffL));
		}
	}

	@Nested
	class FixedWidth {
		@Test
		void lsetAndRsetPadOrCutToExactWidth() {
			// lset pads on the right or cuts to the width; rset pads on the left but also keeps
			// the leftmost digits, so 12345 at width 3 gives "123".
			assertEquals("ab..", HelperFormat.lset("ab", 4, '.'));
			assertEquals("abc", HelperFormat.lset("abcdef", 3, ' '));
			assertEquals("42   ", HelperFormat.lset(42L, 5, ' '));
			assertEquals(200, HelperFormat.lset("", 200, ' ').length());
			assertEquals("00012", HelperFormat.rset(12, 5, '0'));
			assertEquals("123", HelperFormat.rset(12345L, 3, '0'));
		}
	}
}
