/*
 * Tests the SMTP port of one server that every test in the class shares; it is started once before
 * all tests with a trusted network, a dummy AV scan, a string filter and two aliases, and its
 * users are created through the admin port. Each test opens its own socket dialogue and checks
 * reply codes; some then fetch by POP3 or wait for log lines to see what happened to a mail.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.*;

import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.UserRecord;


/** SMTP receive, relay decision and AUTH, over the running server's SMTP port. */
class SmtpTest {
	/**
	 * Shared by all tests and closed once after them, so mails and POP3 logons of one test stay in
	 * the server for the others.
	 */
	static MtaServer srv;

	@BeforeAll
	static void start() throws Exception {
		srv = new MtaServer("trusted_networks=127.0.0.2\ntrusted_networks_avscan=true", "[AVSCAN]\nexec=net.welvora.mta.mailfilters.avscan.DummyScan,true\n[MAILFILTERS]\nclass=net.welvora.mta.mailfilters.StringFilter\n"
				+ "[MAILFILTER-STRINGFILTER]\nword=spamword\n[USER_ALIAS]\nalias=mixed@example.test: nobody@example.test, bob@example.test\n"
				+ "alias=none@example.test: nobody@example.test, y@remote.test\n");
		srv.start();
		srv.domain("example.test");
		// The admin mailbox also receives the start-up alert, which the string filter test counts.
		srv.user("admin@example.test", "secret");
		srv.user("alice@example.test", "Secret1");
		srv.user("bob@example.test", "bobpw");
	}

	@AfterAll
	static void stop() throws Exception {
		srv.close();
	}

	static String b64(String s) {
		// Base64 of the ISO-8859-1 bytes, as the AUTH exchanges send them.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void receivesMailForLocalUser() throws Exception {
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
			assertTrue(d.reply().startsWith("220"));
			assertTrue(d.cmd("EHLO test").contains("250-AUTH PLAIN LOGIN CRAM-MD5"));
			assertTrue(d.cmd("NOOP").startsWith("250"));
			assertTrue(d.cmd("HELP").startsWith("2"));
			assertTrue(d.cmd("MAIL FROM:<x@remote.test>").startsWith("250"));
			// Without AUTH and from outside the trusted network, an unknown local user gets 552
			// and an outside address is refused for relaying.
			assertTrue(d.cmd("RCPT TO:<nobody@example.test>").startsWith("552"));
			assertTrue(d.cmd("RCPT TO:<y@remote.test>").startsWith("550 Relaying denied"));
			assertTrue(d.cmd("RCPT TO:<alice@example.test>").startsWith("250"));
			// After RSET, a fresh HELO and MAIL start the envelope that is delivered.
			assertTrue(d.cmd("RSET").startsWith("250"));
			assertTrue(d.cmd("HELO test").startsWith("250"));
			assertTrue(d.cmd("MAIL FROM:<x@remote.test>").startsWith("250"));
			assertTrue(d.cmd("RCPT TO:<alice@example.test>").startsWith("250"));
			assertTrue(d.cmd("DATA").startsWith("354"));
			assertTrue(d.cmd("Subject: hello alice\r\n\r\nbody\r\n.").startsWith("250"));
			assertTrue(d.cmd("QUIT").startsWith("221"));
		}
		// Retries until alice's mailbox holds the one mail.
		String[] mails = srv.fetch("alice@example.test", "Secret1", 1);
		assertEquals(1, mails.length);
		assertTrue(mails[0].contains("Subject: hello alice"));
	}

	/** AUTH of a user whose password has capitals, then MAIL FROM and an outside RCPT. */
	String relayAfterAuth(String strMethod, String strPass) throws Exception {
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
			d.reply();
			d.cmd("EHLO test");
			String s;
			if (strMethod.equals("PLAIN")) {
				// PLAIN: empty authorisation id, then user and password, each after a NUL.
				s = d.cmd("AUTH PLAIN " + b64("\0alice@example.test\0" + strPass));
			} else if (strMethod.equals("LOGIN")) {
				d.cmd("AUTH LOGIN");
				d.cmd(b64("alice@example.test"));
				s = d.cmd(b64(strPass));
			} else {
				// The challenge follows the 334 code and a space; the answer is the user name, a
				// space and the HMAC-MD5 of the challenge keyed by the password, in lower-case
				// hex, all Base64.
				String strChallenge = new String(Base64.getDecoder().decode(d.cmd("AUTH CRAM-MD5").substring(4)), StandardCharsets.ISO_8859_1);
				Mac mac = Mac.getInstance("HmacMD5");
				mac.init(new SecretKeySpec(strPass.getBytes(StandardCharsets.ISO_8859_1), "HmacMD5"));
				StringBuilder sb = new StringBuilder();
				for (byte b : mac.doFinal(strChallenge.getBytes(StandardCharsets.ISO_8859_1))) {
					sb.append(String.format("%02x", b));
				}
				s = d.cmd(b64("alice@example.test " + sb));
			}
			d.cmd("MAIL FROM:<x@remote.test>");
			// Returns the AUTH code and the outside RCPT code, such as "235 250".
			return s.substring(0, 3) + " " + d.cmd("RCPT TO:<y@remote.test>").substring(0, 3);
		}
	}

	/** An alias answers its RCPT once: 250 if a target was taken, else the first target's error. */
	@Test
	void aliasAnswersOnceForItsTargets() throws Exception {
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
			d.reply();
			d.cmd("HELO test");
			d.cmd("MAIL FROM:<x@remote.test>");
			String s = d.cmd("RCPT TO:<mixed@example.test>");
			assertTrue(s.startsWith("250") && s.endsWith("[bob@example.test]"), s);
			// Neither target is taken, so the reply is the first target's error.
			assertTrue(d.cmd("RCPT TO:<none@example.test>").startsWith("552 No such user [nobody@example.test]"));
			assertTrue(d.cmd("RSET").startsWith("250 OK RSET"));
		}
	}

	@Test
	void authMethodsLetLocalUserRelay() throws Exception {
		assertEquals("235 250", relayAfterAuth("PLAIN", "Secret1"));
		assertEquals("235 250", relayAfterAuth("LOGIN", "Secret1"));
		assertEquals("235 250", relayAfterAuth("CRAM-MD5", "Secret1"));
		assertEquals("500 550", relayAfterAuth("PLAIN", "wrong"));
		// The password compare is case-sensitive: SECRET1 is refused, and the outside RCPT stays
		// denied.
		assertEquals("500 550", relayAfterAuth("LOGIN", "SECRET1"));
		assertEquals("500 550", relayAfterAuth("LOGIN", "wrong"));
		assertEquals("500 550", relayAfterAuth("CRAM-MD5", "wrong"));
	}

	/** Sends the commands from the trusted network 127.0.0.2; returns the last reply before QUIT's or DATA's. */
	static String trusted(String strCommands) throws Exception {
		try (Socket sok = new Socket(InetAddress.getByName("127.0.0.1"), srv.intSMTP, InetAddress.getByName("127.0.0.2"), 0)) {
			sok.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sok.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(sok.getOutputStream(), StandardCharsets.ISO_8859_1);
			// All commands go out at once; replies are read until QUIT's 221, or until DATA's 250
			// ends the read early.
			out.write(strCommands + "QUIT\r\n");
			out.flush();
			String s, last = "";
			while ((s = in.readLine()) != null && !s.startsWith("221")) {
				last = s;
				if (s.startsWith("250 OK DATA")) {
					break;
				}
			}
			return last;
		}
	}

	@Test
	void trustedNetworkRelays() throws Exception {
		String s = trusted("HELO test\r\nMAIL FROM:<x@remote.test>\r\nRCPT TO:<y@remote.test>\r\n");
		assertTrue(s.startsWith("250 OK"), s);
		// the AV scan of the trusted network outlasts an RSET
		trusted("HELO test\r\nRSET\r\nMAIL FROM:<x@remote.test>\r\nRCPT TO:<bob@example.test>\r\nDATA\r\nSubject: s-rset\r\n\r\nx\r\n.\r\n");
		// The dummy scanner reports an infection, which shows in the server's log.
		srv.waitFor("! Infected: (Dummy infection)", 30);
	}

	@Test
	void smtpAfterPop3() throws Exception {
		String[] rcpt = new String[2];
		for (int i = 0; i < 2; i++) {
			try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
				d.reply();
				d.cmd("HELO test");
				d.cmd("MAIL FROM:<bob@example.test>");
				rcpt[i] = d.cmd("RCPT TO:<y@remote.test>");
			}
			// A count of 0 returns after one logon; that POP3 session lets the second attempt
			// relay, while the first, made before any POP3 logon, is refused.
			srv.fetch("bob@example.test", "bobpw", 0);
		}
		assertTrue(rcpt[0].startsWith("554 SMTP after POP3 session timeout"), rcpt[0]);
		assertTrue(rcpt[1].startsWith("250"), rcpt[1]);
	}

	/** MPA stage: the StringFilter without a redirect deletes a mail holding its word. */
	@Test
	void stringFilterDeletesOnWord() throws Exception {
		// The configured word is lower case; the mail holds it in mixed case.
		srv.send("x@remote.test", "admin@example.test", "Subject: s-spam\r\n\r\nbuy SpamWord now");
		srv.send("x@remote.test", "admin@example.test", "Subject: s-clean\r\n\r\nx");
		// the start-up alert and s-clean
		String strAll = String.join("", srv.fetch("admin@example.test", "secret", 2));
		assertTrue(strAll.contains("Subject: s-clean") && !strAll.contains("s-spam"), strAll);
	}
}
