/*
 * Runs one MtaServer for the whole class. It has an inline alias, a globally included and a
 * per-alias included alias file, a catch-all, a StringFilter that re-addresses, a logging filter
 * and a dummy AV scanner. Users get copy, redirect, quota and XREN settings, and a mailing list is
 * added. Tests send through srv.send or a raw SMTP Dialog and poll mailboxes by POP3 with await.
 * They share the mailboxes, so each test uses its own subject to pick its mail out from the
 * others.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.*;

import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailingListRecord;
import net.welvora.mta.storage.UserRecord;

/** MPA stage, POP3, aliases, mailing lists and AV scan, on one running server. */
class DeliveryTest {
	static MtaServer srv;

	@BeforeAll
	static void start() throws Exception {
		// two POP3 sessions at once while the last fetch may still hold an instance
		srv = new MtaServer("pop3_instances=4", "[USER_ALIAS]\n"
				+ "alias=team@example.test: alice@example.test, bob@example.test\n"
				+ "alias=:include: ./aliases.txt\n"
				+ "alias=sales: :include:./sales.txt\n"
				+ "smart_delivery=sales\n"
				+ "[MAILFILTERS]\n"
				+ "class=net.welvora.mta.mailfilters.StringFilter\n"
				+ "class=net.welvora.mta.mailfilters.LoggingFilter\n"
				+ "[MAILFILTER-STRINGFILTER]\n"
				+ "word=ForbiddenWord\n"
				+ "redirect=bob@example.test\n"
				+ "[AVSCAN]\n"
				+ "exec=net.welvora.mta.mailfilters.avscan.DummyScan,true\n");
		// These are the files that the ":include: ./aliases.txt" and ":include:./sales.txt" lines
		// above name, written into the server folder before start.
		Files.writeString(srv.dir.resolve("aliases.txt"), "help@example.test: bob@example.test\n");
		Files.writeString(srv.dir.resolve("sales.txt"), "alice@example.test\n");
		DomainRecord dr = new DomainRecord();
		dr.setDomainName("example.test");
		// the domain exists at the start, so the start-up alert reaches admin (postmaster alias)
		srv.store("domains", "example.test", dr);
		srv.start();
		// The same DomainRecord is written once for example.test with catch-all bob, then renamed
		// to av.test with catch-all admin and AV scanning on.
		dr.setCatchAll("bob@example.test");
		srv.admin().domainWrite(dr);
		dr.setDomainName("av.test");
		dr.setCatchAll("admin@example.test");
		dr.setAVScan(true);
		srv.admin().domainWrite(dr);
		// srv.user returns the UserRecord it created; the ones changed below are written back with
		// userWrite.
		srv.user("admin@example.test", "secret");
		UserRecord ur = srv.user("alice@example.test", "alice");
		// XREN is allowed only for alice, which pop3Commands needs for its final rename.
		ur.setAllowXREN(true);
		srv.admin().userWrite(ur);
		ur = srv.user("bob@example.test", "bob");
		// Bob's copies go to admin, which the help@ case in aliasesCatchAllRedirectCopiesQuota
		// checks.
		ur.setCopy(new String[] {"admin@example.test"});
		srv.admin().userWrite(ur);
		ur = srv.user("carol@example.test", "carol");
		// Carol's own quota of one mail drives the quota part of
		// aliasesCatchAllRedirectCopiesQuota.
		ur.setQuota_Usage(UserRecord.QUOTA_INDIVIDUAL);
		ur.setQuota_Mails(1);
		srv.admin().userWrite(ur);
		ur = srv.user("dave@example.test", "dave");
		ur.setRedirect("alice@example.test");
		srv.admin().userWrite(ur);
		MailingListRecord mlr = new MailingListRecord();
		mlr.setName("list@example.test");
		mlr.setOwner(new String[] {"admin@example.test", "chief@remote.test"});
		mlr.setSubscribers(new String[] {"alice@example.test", "bob@example.test"});
		srv.admin().mailinglistWrite(mlr);
		srv.admin().commit();
	}

	@AfterAll
	static void stop() throws Exception {
		srv.close();
	}

	/** Polls the mailbox by POP3 until a mail holds the subject; returns that mail. */
	static String await(String strUser, String strPass, String strSubject) throws Exception {
		// The deadline is checked only after a full fetch, so the last poll still runs once past
		// 30 s before the AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (String s : srv.fetch(strUser, strPass, 0)) {
				// The trailing newline keeps "s-q1" from matching a longer subject that starts the
				// same, such as "s-q10".
				if (s.contains("Subject: " + strSubject + "\n")) {
					return s;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no mail '" + strSubject + "' for " + strUser);
			}
			Thread.sleep(300);
		}
	}

	static void send(String strTo, String strSubject, String strBody) throws Exception {
		assertTrue(srv.send("x@remote.test", strTo, "Subject: " + strSubject + "\r\n\r\n" + strBody).startsWith("250"));
	}

	@Test
	void mpaStageRunsFiltersAndWritesMailbox() throws Exception {
		assertTrue(srv.send("x@remote.test", "alice@example.test",
				"Received: from relay.remote.test [10.1.2.3]\r\nSubject: s-mpa\r\n\r\nbody").startsWith("250"));
		String s = await("alice@example.test", "alice", "s-mpa");
		// These lines are what HeaderPreprocess writes in place of the placeholder header line.
		assertTrue(s.contains("X-Envelope-From: <x@remote.test>\nX-Envelope-To: <alice@example.test>\n"), s);
		assertTrue(s.contains("X-Routed-IP: 127.0.0.1 *\nX-Routed-IP: 10.1.2.3\n"), s);
		// The LoggingFilter prints each header it analyzes to the server output.
		assertTrue(srv.output().contains("FLT analyzeHeader(Subject: s-mpa)"));
		// StringFilter re-addresses a mail holding its word
		send("alice@example.test", "s-word", "a forbiddenword here");
		await("bob@example.test", "bob", "s-word");
		// Alice's mailbox is checked as well, so a copy instead of a re-address would fail here.
		for (String m : srv.fetch("alice@example.test", "alice", 0)) {
			assertFalse(m.contains("s-word"));
		}
	}

	@Test
	void pop3Commands() throws Exception {
		send("alice@example.test", "s-pop", "line1\r\nline2");
		await("alice@example.test", "alice", "s-pop");
		// The second dialog exists only to try a login while the first holds alice's mailbox.
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intPOP3); MtaServer.Dialog d2 = new MtaServer.Dialog(srv.intPOP3)) {
			assertTrue(d.reply().startsWith("+OK"));
			assertTrue(d.cmd("USER alice%example.test").startsWith("+OK"));
			assertTrue(d.cmd("PASS wrong").startsWith("-ERR"));
			assertTrue(d.login("alice%example.test", "alice").startsWith("+OK"));
			d2.reply();
			d2.cmd("USER alice@example.test");
			// d2 uses the @ spelling and is still refused, so the lock is per mailbox and not per
			// spelling of the name.
			assertTrue(d2.cmd("PASS alice").startsWith("-ERR You are already logged in"));
			assertTrue(d.cmd("LIC").startsWith("+OK"));
			// STAT answers "+OK count size", so token 1 is the number of mails.
			int n = Integer.parseInt(d.cmd("STAT").split(" ")[1]);
			assertTrue(d.cmd("LIST").startsWith("+OK"));
			// d.lines reads the multi-line listing, which must have one line per mail.
			assertEquals(n, d.lines().split("\n").length);
			assertTrue(d.cmd("LIST 1").startsWith("+OK 1 "));
			assertTrue(d.cmd("UIDL").startsWith("+OK"));
			assertEquals(n, d.lines().split("\n").length);
			assertTrue(d.cmd("UIDL 1").startsWith("+OK 1 "));
			int k = 0;
			// Looks for the first message whose header holds the subject. With TOP i 1 that
			// message's body must show line1 but not line2; k stays 0 until it is found.
			for (int i = 1; k == 0 && i <= n; i++) {
				assertTrue(d.cmd("TOP " + i + " 1").startsWith("+OK"));
				String s = d.lines();
				k = s.contains("Subject: s-pop\n") ? i : 0;
				assertTrue(k == 0 || s.contains("\nline1\n") && !s.contains("line2"), s);
			}
			// a limit one past the body's lines: the mail's own end line is the only one
			assertTrue(d.cmd("TOP " + k + " 3").startsWith("+OK"));
			assertTrue(d.lines().endsWith("\nline1\nline2\n"));
			assertTrue(d.cmd("RETR " + k).startsWith("+OK"));
			assertTrue(d.lines().contains("\nline1\nline2\n"));
			// Deleting message 1 lowers STAT by one, and RSET undoes the mark within the session.
			assertTrue(d.cmd("DELE 1").startsWith("+OK"));
			assertTrue(d.cmd("STAT").startsWith("+OK " + (n - 1) + " "));
			assertTrue(d.cmd("RSET").startsWith("+OK"));
			assertTrue(d.cmd("STAT").startsWith("+OK " + n + " "));
			assertTrue(d.cmd("NOOP").startsWith("+OK"));
			// XREN is refused without arguments and without a target; with both it hands message k
			// to bob, which await below checks after QUIT.
			assertTrue(d.cmd("XREN").startsWith("-ERR"));
			assertTrue(d.cmd("XREN " + k).startsWith("-ERR"));
			assertTrue(d.cmd("XREN " + k + " bob@example.test").startsWith("+OK Message renamed"));
			assertTrue(d.cmd("QUIT").startsWith("+OK"));
		}
		await("bob@example.test", "bob", "s-pop");
	}

	/** A session that only sent USER leaves the lock of the session logged in to that mailbox. */
	@Test
	void pop3UserOnlySessionLeavesLock() throws Exception {
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intPOP3)) {
			d.reply();
			assertTrue(d.login("admin@example.test", "secret").startsWith("+OK"));
			try (MtaServer.Dialog d2 = new MtaServer.Dialog(srv.intPOP3)) {
				d2.reply();
				// d2 sends USER and then QUIT without ever sending PASS.
				d2.cmd("USER admin@example.test");
				d2.cmd("QUIT");
				// closed by the server, its post-processing follows
				d2.reply();
				// Gives the server's end-of-session handling time to run before d3 tests the lock.
				Thread.sleep(500);
			}
			try (MtaServer.Dialog d3 = new MtaServer.Dialog(srv.intPOP3)) {
				d3.reply();
				d3.cmd("USER admin@example.test");
				// A refusal here shows that ending d2 did not release the lock d still holds.
				assertTrue(d3.cmd("PASS secret").startsWith("-ERR You are already logged in"));
			}
		}
	}

	@Test
	void aliasesCatchAllRedirectCopiesQuota() throws Exception {
		// A raw dialog is used so each RCPT reply can be checked on its own.
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
			d.reply();
			d.cmd("HELO test");
			d.cmd("MAIL FROM:<x@remote.test>");
			// one reply for an alias with two targets, so the next reply belongs to the next command
			assertTrue(d.cmd("RCPT TO:<team@example.test>").startsWith("250"));
			// A recipient outside the local domains is refused in the same session in which team@
			// was accepted.
			assertTrue(d.cmd("RCPT TO:<y@remote.test>").startsWith("550 Relaying denied"));
			d.cmd("DATA");
			assertTrue(d.cmd("Subject: s-team\r\n\r\nx\r\n.").startsWith("250"));
		}
		await("alice@example.test", "alice", "s-team");
		await("bob@example.test", "bob", "s-team");
		// sales has no domain; smart_delivery lets the short alias take it, and sales.txt resolves
		// it to alice.
		send("sales@example.test", "s-sales", "smart delivery, per-alias include");
		await("alice@example.test", "alice", "s-sales");
		// help@ comes from the global include and goes to bob, and bob's copy setting adds admin.
		send("help@example.test", "s-help", "global include, copy to admin");
		await("bob@example.test", "bob", "s-help");
		await("admin@example.test", "secret", "s-help");
		// No user nobody exists, so the domain catch-all sends it to bob.
		send("nobody@example.test", "s-catch", "catch-all");
		await("bob@example.test", "bob", "s-catch");
		send("dave@example.test", "s-dave", "redirect");
		await("alice@example.test", "alice", "s-dave");
		// carol may hold one mail: a second is still taken (once the MPA no longer counts the first
		// as pending as well as stored), a third is refused
		send("carol@example.test", "s-q1", "x");
		srv.fetch("carol@example.test", "carol", 1);
		// The second mail is retried until a 250 reply or for 20 s at most; a failed last try
		// shows up in the count of two below.
		long end = System.currentTimeMillis() + 20000;
		while (!srv.send("x@remote.test", "carol@example.test", "Subject: s-q2\r\n\r\nx").startsWith("250") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(2, srv.fetch("carol@example.test", "carol", 2).length);
		assertTrue(srv.send("x@remote.test", "carol@example.test", "x").startsWith("550 Quota exceeded"));
	}

	@Test
	void mailingListOwnersPostReachesSubscribers() throws Exception {
		assertTrue(srv.send("chief@remote.test", "list@example.test", "Subject: s-list\r\n\r\nx").startsWith("250"));
		await("alice@example.test", "alice", "s-list");
		await("bob@example.test", "bob", "s-list");
		// a non-owner's post goes to the first owner
		assertTrue(srv.send("x@remote.test", "list@example.test", "Subject: s-nonowner\r\n\r\nx").startsWith("250"));
		await("admin@example.test", "secret", "s-nonowner");
	}

	@Test
	void startupAlertCarriesMailDate() throws Exception {
		// The subject of the start-up alert sent to admin, which the class setup made reachable
		// before start.
		String s = await("admin@example.test", "secret", "Alert from WelvoRa::MTA 2.80");
		// (?s) lets .* run across lines to cut out the Date header value; parse throws if it is
		// not RFC 1123, which fails the test.
		DateTimeFormatter.RFC_1123_DATE_TIME.parse(s.replaceFirst("(?s).*\nDate: ([^\n]*)\n.*", "$1"));
	}

	@Test
	void avScanQuarantinesInfectedMail() throws Exception {
		send("virus@av.test", "s-av", "x");
		String s = await("admin@example.test", "secret", "**Infected** s-av");
		assertTrue(s.contains("X-WelvoRa::MTA-AV-"), s);
		assertTrue(s.contains("(Dummy infection)"), s);
	}
}
