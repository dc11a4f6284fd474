package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.FetchmailRecord;
import net.welvora.mta.storage.UserRecord;

/**
 * Fetchmail, mail import and the start-up alert on one server. The postmaster alias of the run
 * folder names admin@example.test, whose redirect leads to carol.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackgroundJobsTest {
	private MtaServer srv;

	@BeforeAll
	void start() throws Exception {
		srv = new MtaServer("", "");
		// The records exist before the start, so the start-up alert finds its mailbox.
		DomainRecord dr = new DomainRecord();
		dr.setDomainName("example.test");
		srv.store("domains", "example.test", dr);
		for (String s : new String[] {"admin", "alice", "bob", "carol", "dave"}) {
			UserRecord ur = new UserRecord();
			ur.setUserName(s + "@example.test");
			ur.setPassWord("pw");
			if (s.equals("admin")) {
				ur.setRedirect("carol@example.test");
			}
			srv.store("users", ur.getUserName(), ur);
		}
		srv.start();
	}

	@AfterAll
	void stop() throws Exception {
		srv.close();
	}

	/** The mails of a mailbox joined, null while another session holds it. */
	static String mails(MtaServer srv, String strUser) throws Exception {
		try {
			return String.join("\n", srv.fetch(strUser, "pw", 0));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Waits for a mail holding the text in the mailbox; null if none comes. */
	static String mail(MtaServer srv, String strUser, String strText) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				for (String s : srv.fetch(strUser, "pw", 0)) {
					if (s.contains(strText)) {
						return s;
					}
				}
			} catch (IOException | RuntimeException e) {
				// another session holds the mailbox
			}
			Thread.sleep(300);
		}
		return null;
	}

	@Test
	void startupAlertFollowsRedirectOfPostmasterTarget() throws Exception {
		assertNotNull(mail(srv, "carol@example.test", "Welvora started"));
	}

	@Test
	void fetchmailMovesRemoteMailboxOnForcedPoll() throws Exception {
		assertTrue(srv.send("x@remote.test", "bob@example.test", "Subject: fetchme\r\n\r\nbody").startsWith("250"));
		assertNotNull(mail(srv, "bob@example.test", "fetchme"));
		FetchmailRecord fm = new FetchmailRecord();
		fm.setUserFrom("bob@example.test");
		fm.setHost("127.0.0.1:" + srv.intPOP3);
		fm.setPassword("pw");
		fm.setUserTo("alice@example.test");
		fm.setPollFrequency(3600);
		srv.admin().keyDataWrite(FetchmailRecord.KEYDATA_APPL_RECORD, "bob@example.test", "", fm.recordExport());
		srv.admin().adminForceFetchmail();
		String s = mail(srv, "alice@example.test", "fetchme");
		assertTrue(s.startsWith("Fetched: from"), s);
		// deleted remotely
		WatchdogTest.until(() -> {
			String strMails = mails(srv, "bob@example.test");
			return strMails != null && !strMails.contains("fetchme");
		});
	}

	@Test
	void sendmailWritesImportFileForCommandLineRecipients() throws Exception {
		Process p = srv.process("net.welvora.mta.util.Sendmail", "-imp./import/", "-fsender@remote.test", "dave@example.test").start();
		try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.ISO_8859_1)) {
			w.write("To: alice@example.test\nBcc: bob@example.test\nSubject: via sendmail\n\nhello\n");
		}
		assertEquals(0, p.waitFor());
		String strMail = mail(srv, "dave@example.test", "via sendmail");
		assertFalse(strMail.contains("Bcc:"), strMail);
		// SND-Recipients replaces the To: header, SND-Sender the envelope sender.
		assertTrue(srv.output().contains("# Created sender@remote.test -> dave@example.test"));
		assertFalse(srv.output().contains("sender@remote.test -> alice@example.test"));
		// a queue file that cannot be written whole (a file size limit of 1 KiB) is not kept
		ProcessBuilder pb = srv.process("net.welvora.mta.util.Sendmail", "-imp./full/", "dave@example.test")
				.redirectOutput(ProcessBuilder.Redirect.PIPE);
		pb.command().addAll(0, List.of("bash", "-c", "ulimit -f 1; exec \"$@\"", "sh"));
		p = pb.start();
		try (Writer w = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.ISO_8859_1)) {
			w.write("Subject: big\n\n" + "x".repeat(5000) + "\n");
		}
		String strOut = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertFalse(strOut.contains("Stored"), strOut);
		assertEquals(0, srv.dir.resolve("full").toFile().list().length);
	}

	@Test
	void importTakesFoldedRecipientsBccAndRedirects() throws Exception {
		Files.writeString(srv.dir.resolve("import/parsed.txt"), "From: x@remote.test\nTo: alice@example.test,\n"
				+ " admin@example.test,\n\tdave@example.test\nBcc: bob@example.test\nSubject: parsed\n\nbody\n");
		for (String s : new String[] {"alice", "carol", "dave", "bob"}) {
			String strMail = mail(srv, s + "@example.test", "Subject: parsed");
			assertNotNull(strMail, s);
			assertFalse(strMail.contains("Bcc:") || strMail.contains("null"), strMail);
		}
	}

	/** An imported body line ".dot" is stored as SMTP stores it, so POP3 sends it dot-doubled. */
	@Test
	void importKeepsLeadingDot() throws Exception {
		Files.writeString(srv.dir.resolve("import/dot.txt"), "From: x@remote.test\nTo: dave@example.test\nSubject: dots\n\n.dot\n");
		String s = mail(srv, "dave@example.test", "Subject: dots");
		assertTrue(s.contains("\n..dot\n"), s);
	}
}
