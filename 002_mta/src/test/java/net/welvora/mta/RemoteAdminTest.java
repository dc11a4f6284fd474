/*
 * Drives a started server's remote admin port through RemoteStorageManager_Client and checks both
 * the values it returns and the files the server's file storage leaves in its temporary folder.
 * Every test opens its own server in try-with-resources, so closing it ends the child process and
 * deletes the folder. The static helpers are shared by the tests: one builds a server with known
 * folder names, and others report a single logon's code, build a minimal mail header, read a
 * stored body back into a string and poll the server's output.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.storage.*;

/** The remote admin port and the file storage behind it, driven through RemoteStorageManager_Client. */
class RemoteAdminTest {

	/** A server whose filestorage.ini names its own folders. */
	static MtaServer server() throws Exception {
		// The server is built but not yet started, so filestorage.ini can be replaced before the
		// child process reads it.
		MtaServer srv = new MtaServer("", "");
		Files.writeString(srv.dir.resolve("filestorage.ini"), "domaindir=./d/\nuserdir=./u/\nmaildir=./m/\n"
				+ "outmaildir=./m/out/\ntempmaildir=./m/tmp/\naccdir=./acc/\nfilterdir=./f/\nkeydatadir=./k/\n"
				+ "mailinglistdir=./l/\nmailpath_pre_len=3\n");
		// start() returns the same server, now running.
		return srv.start();
	}

	/**
	 * Returns the code of one connect; the tests show 5 for the admin, the user's privilege for a
	 * user, -1 for an unknown user and -2 for a wrong password.
	 */
	static int logon(MtaServer srv, String strUser, String strPass) {
		RemoteStorageManager_Client c = new RemoteStorageManager_Client();
		try {
			return c.connectToServer("127.0.0.1:" + srv.intRemote, strUser, strPass);
		} finally {
			// Disposed in finally, so a logon that fails or throws still releases the client.
			c.dispose();
		}
	}

	/**
	 * The same address goes into both the original and the redirected recipient lists; lngReceived
	 * lets the cleanup test date a mail far back.
	 */
	static MailHeaderRecord mail(String strUID, String strTo, long lngReceived) {
		MailHeaderRecord mhr = new MailHeaderRecord();
		mhr.setUID(strUID);
		mhr.setEnvelopeFrom_Redirected("x@y.test");
		mhr.addEnvelopeTo_Orginal(strTo);
		mhr.addEnvelopeTo_Redirected(strTo);
		mhr.setTimeReceived(lngReceived);
		return mhr;
	}

	static String body(StorageManager sm, MailHeaderRecord mhr) throws Exception {
		// The body is written through a POP3OutputWriter into memory; flush comes before the bytes
		// are read, so any buffered lines are included.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		POP3OutputWriter w = new POP3OutputWriter(new LineWriter(out));
		sm.mailReadBody(mhr, w);
		w.flush();
		return out.toString("ISO-8859-1");
	}

	/** Waits until the server's output holds the text intCount times. */
	static void waitCount(MtaServer srv, String strText, int intCount) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// With limit -1, split keeps trailing empty pieces, so the piece count is the number of
		// hits plus one; for intCount 2 the loop ends once the text has appeared twice (3 pieces).
		// The text is used as a regular expression.
		while (srv.output().split(strText, -1).length <= intCount) {
			// After 60 s this fails with the whole server output as its message.
			assertTrue(System.currentTimeMillis() < end, srv.output());
			Thread.sleep(200);
		}
	}

	/**
	 * A raw Vector whose elements the callers cast to MailHeaderRecord.
	 */
	static Vector headers(StorageManager sm, String strUser) {
		return sm.mailGetHeadersForUser(strUser);
	}

	@Test
	void logonOutcomes() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			srv.domain("a.test");
			UserRecord ur = srv.user("bob@a.test", "pw");
			// The privilege is raised after the user exists and the record is written again; the
			// next logon returns it as its code.
			ur.setPrivilege(3);
			srv.admin().userWrite(ur);
			assertEquals(5, logon(srv, "admin", "secret"));
			assertEquals(3, logon(srv, "bob@a.test", "pw"));
			assertEquals(-1, logon(srv, "nobody@a.test", "pw"));
			assertEquals(-2, logon(srv, "bob@a.test", "wrong"));
			// The password compare is case-sensitive: "PW" is refused like a wrong password.
			assertEquals(-2, logon(srv, "bob@a.test", "PW"));
			// a mail user may log on, but may send no command
			srv.user("amy@a.test", "pw");
			// The logon itself succeeds; the refusal shows only on the first command, as a
			// StorageException.
			RemoteStorageManager_Client c = srv.client("amy@a.test", "pw");
			assertThrows(StorageException.class, c::domainReadAll);
			c.dispose();
		}
	}

	@Test
	void recordsKeptInFilestorageLayout() throws Exception {
		try (MtaServer srv = server()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			assertEquals("a.test", sm.domainRead("a.test").getDomainName());
			assertEquals("[a.test]", sm.domainReadAll().toString());
			assertEquals("[bob@a.test]", sm.userReadAllByDomain("a.test").toString());
			assertEquals("pw", sm.userRead("bob@a.test").getPassWord());
			FilterRecord fr = new FilterRecord();
			fr.setName("f1");
			fr.setMask("10.0.0.0");
			sm.filterWrite(fr);
			assertEquals("10.0.0.0", sm.filterRead("f1").getMask());
			assertEquals("[f1]", sm.filterReadAll().toString());
			sm.keyDataWrite("APP", "bob@a.test", "k", "v");
			assertEquals("v", sm.keyDataRead("APP", "bob@a.test", "k"));
			assertEquals("[k]", sm.keyDataReadAll("APP", "bob@a.test").toString());
			MailingListRecord mlr = new MailingListRecord();
			mlr.setName("list@a.test");
			mlr.setOwner(new String[] {"bob@a.test"});
			mlr.setSubscribers(new String[] {"bob@a.test"});
			mlr.setModerated(false);
			sm.mailinglistWrite(mlr);
			assertEquals("bob@a.test", sm.mailinglistRead("list@a.test").getSubscribers()[0]);
			assertFalse(sm.mailinglistRead("list@a.test").isModerated());
			assertEquals("[list@a.test]", sm.mailinglistReadAll().toString());
			// The file each record becomes, named as the file storage forms it, under the folders
			// set in server().
			String[] strFiles = {"d/a.test", "u/bob@a.test", "f/f1", "k/APP#bob@a.test#6b", "l/list@a.test"};
			for (String s : strFiles) {
				assertTrue(Files.isRegularFile(srv.dir.resolve(s)), s);
			}
			// The user is deleted before its domain, and the domain last.
			sm.filterDelete("f1");
			sm.keyDataDelete("APP", "bob@a.test", "k");
			sm.mailinglistDelete("list@a.test");
			sm.userDelete("bob@a.test");
			sm.domainDelete("a.test");
			assertNull(sm.filterRead("f1"));
			assertNull(sm.keyDataRead("APP", "bob@a.test", "k"));
			assertNull(sm.mailinglistRead("list@a.test"));
			assertNull(sm.userRead("bob@a.test"));
			assertNull(sm.domainRead("a.test"));
			for (String s : strFiles) {
				assertFalse(Files.exists(srv.dir.resolve(s)), s);
			}
			// With every domain and user deleted again, the licence check has nothing to report.
			assertEquals("", sm.licenceCheck());
			assertTrue(sm.statsGet().lngTimeCurrent > 0);
			assertTrue(String.join("\n", sm.logGet()).contains("R domain delete"));
			// Counts run over the whole output, so the second count needs one more configuration
			// re-read after the forced fetchmail.
			waitCount(srv, "D Re-read configuration", 1);
			sm.adminForceFetchmail();
			waitCount(srv, "D Re-read configuration", 2);
		}
	}

	@Test
	void mailsCommitRollbackMoveAndCleanup() throws Exception {
		try (MtaServer srv = server()) {
			StorageManager sm = srv.admin();
			DomainRecord dr = new DomainRecord();
			dr.setDomainName("a.test");
			// A quota of one day, so the mail dated 1000 ms is removed by quotaCleanup while the
			// ones received now stay.
			dr.setQuota_Days(1);
			sm.domainWrite(dr);
			srv.user("bob@a.test", "pw");
			srv.user("eve@a.test", "pw");
			sm.mailWriteFromString(mail("M1", "bob@a.test", System.currentTimeMillis()), "Subject: one\r\n\r\nhello\r\n");
			sm.commit();
			sm.mailWriteFromString(mail("M2", "bob@a.test", System.currentTimeMillis()), "Subject: two\r\n\r\nbye\r\n");
			// The mail file exists before commit; rollback must delete it while the committed M1
			// stays.
			Path m2 = srv.dir.resolve("m/a.t00/bob00/M2.ML");
			assertTrue(Files.exists(m2));
			sm.rollback();
			assertFalse(Files.exists(m2));
			assertTrue(Files.exists(srv.dir.resolve("m/a.t00/bob00/M1.ML")));

			Vector v = headers(sm, "bob@a.test");
			assertEquals(1, v.size());
			MailHeaderRecord mhr = (MailHeaderRecord) v.elementAt(0);
			assertTrue(body(sm, mhr).contains("hello"));
			assertTrue(sm.mailGetAllHeaders().toString().contains("x@y.test -> bob@a.test"));
			// A clone, so the original still names bob as the source of the move; recipientReset
			// clears its recipients before eve is added.
			MailHeaderRecord mhrNew = (MailHeaderRecord) mhr.clone();
			mhrNew.recipientReset();
			mhrNew.addEnvelopeTo_Redirected("eve@a.test");
			sm.mailMove(mhr, mhrNew);
			sm.commit();
			assertEquals(0, headers(sm, "bob@a.test").size());
			assertTrue(body(sm, mhrNew).contains("hello"));

			sm.mailWriteFromString(mail("M3", "eve@a.test", 1000), "Subject: old\r\n\r\nold\r\n");
			sm.commit();
			// Eve now holds the moved M1 and the old M3.
			assertEquals(2, headers(sm, "eve@a.test").size());
			// Quota cleanup, then the general cleanup, then commit; only M1 should remain.
			sm.quotaCleanup();
			sm.cleanup(false);
			sm.commit();
			v = headers(sm, "eve@a.test");
			assertEquals(1, v.size());
			assertEquals("M1", ((MailHeaderRecord) v.elementAt(0)).getUID());
		}
	}

	@Test
	void headerWriteAndMove() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			srv.user("eve@a.test", "pw");
			MailHeaderRecord mhr = mail("M1", "bob@a.test", System.currentTimeMillis());
			sm.mailWriteFromString(mhr, "Subject: one\r\n\r\nhello\r\n");
			sm.commit();
			// commands 29 and 23: the header write answers as the client reads it and the mail stays
			mhr.setRetryCount(3);
			sm.mailWriteHeader(mhr);
			sm.commit();
			// The header is read back by domain to confirm the new retry count was stored.
			assertEquals(3, ((MailHeaderRecord) sm.mailGetHeadersForDomain("a.test").elementAt(0)).getRetryCount());
			assertTrue(body(sm, mhr).contains("hello"));
			// a header rewrite that is rolled back leaves the stored mail in place
			sm.mailWriteHeader(mhr);
			sm.rollback();
			assertTrue(body(sm, mhr).contains("hello"));
			// a moved mail keeps room for a longer sender
			MailHeaderRecord mhrNew = (MailHeaderRecord) mhr.clone();
			mhrNew.recipientReset();
			mhrNew.addEnvelopeTo_Redirected("eve@a.test");
			sm.mailMove(mhr, mhrNew);
			sm.commit();
			// The sender is rewritten in place on the moved mail, then read back from eve's
			// headers along with the body.
			mhrNew.setEnvelopeFrom_Redirected("a.much.longer.sender@x.test");
			sm.mailWriteHeader(mhrNew);
			sm.commit();
			mhr = (MailHeaderRecord) headers(sm, "eve@a.test").elementAt(0);
			assertEquals("a.much.longer.sender@x.test", mhr.getEnvelopeFrom_Redirected());
			assertTrue(body(sm, mhr).contains("hello"));
			// a relay mail keeps its recipient's sent flag; the record reused after init is no relay mail
			mhr = mail("M2", "bob@a.test", 1);
			mhr.setIsRelayMail(true);
			mhr.setMailSent(0);
			sm.mailWriteFromString(mhr, "Subject: two\r\n\r\nbye\r\n");
			// init resets the record, so M3, written from the same object, needs its UID and both
			// recipient lists again and carries neither the relay flag nor the sent flag.
			mhr.init();
			mhr.setUID("M3");
			mhr.addEnvelopeTo_Orginal("bob@a.test");
			mhr.addEnvelopeTo_Redirected("bob@a.test");
			sm.mailWriteFromString(mhr, "Subject: three\r\n\r\nbye\r\n");
			sm.commit();
			Vector v = headers(sm, "bob@a.test");
			assertEquals(2, v.size());
			for (Object o : v) {
				mhr = (MailHeaderRecord) o;
				// Only M2 must be a relay mail and have its first recipient marked sent; M3 must
				// have neither.
				assertEquals(mhr.getUID().equals("M2"), mhr.getIsRelayMail(), mhr.getUID());
				assertEquals(mhr.getUID().equals("M2"), mhr.getMailSent(0), mhr.getUID());
			}
		}
	}

	@Test
	void domainRenameKeepsMail() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			sm.mailWriteFromString(mail("M1", "bob@a.test", System.currentTimeMillis()), "Subject: one\r\n\r\nhello\r\n");
			sm.commit();
			sm.domainRename("a.test", "b.test");
			sm.commit();
			// The old name stays as a domain record pointing at the new one, while the user and
			// the mail move to b.test.
			assertEquals("b.test", sm.domainRead("a.test").getDomainAlias());
			assertNull(sm.userRead("bob@a.test"));
			Vector v = headers(sm, "bob@b.test");
			assertEquals(1, v.size());
			assertTrue(body(sm, (MailHeaderRecord) v.elementAt(0)).contains("hello"));
		}
	}

	@Test
	void restartAndShutdown() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			srv.admin().adminRestart();
			// Two "# Started -" lines: the first start and the one after the restart.
			waitCount(srv, "# Started -", 2);
			RemoteStorageManager_Client c = new RemoteStorageManager_Client();
			// After the restart the admin can log on again on the same port.
			assertEquals(5, c.connectToServer("127.0.0.1:" + srv.intRemote, "admin", "secret"));
			c.adminShutdown();
			// The shutdown must end the process within 60 s with exit code 0.
			assertTrue(srv.proc.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, srv.proc.exitValue());
			c.dispose();
		}
	}

	@Test
	void convertersBringOldFilesToCurrentForm() throws Exception {
		// Not started yet, so the converters run on the folder before the server reads it.
		try (MtaServer srv = new MtaServer("", "")) {
			Path acc = Files.createDirectories(srv.dir.resolve("accounting"));
			// The old accounting layout: a key padded to 129 characters and two numbers 11 wide,
			// comma separated, one heading line and one row.
			Files.writeString(acc.resolve("DU_20050130.CSV"), String.format("%-129s,%11s,%11s\r\n%-129s,%11s,%11s\r\n",
					"Username/Domain", "Bytes rcv", "Bytes snd", "bob@a.test", 10, 20));
			// Key data in the old misc folder, named application#user#key.
			Files.writeString(Files.createDirectories(srv.dir.resolve("misc")).resolve("APP#bob@a.test#ab"), "v");
			// Each converter runs as its own process in the server folder and must exit with 0.
			assertEquals(0, srv.process("net.welvora.mta.storage.file.ConvAcc").start().waitFor());
			assertEquals(0, srv.process("net.welvora.mta.storage.file.ConvSpam").start().waitFor());
			// After conversion the file holds two fixed-length records, one per old line.
			assertEquals(2 * AccountingRecord.ACC_LENGTH, Files.size(acc.resolve("DU_20050130.CSV")));
			srv.start();
			// The accounting file is read by its name without the underscore or the extension.
			AccountingRecord ar = (AccountingRecord) srv.admin().accountingRead("DU20050130").elementAt(0);
			assertEquals("I bob@a.test 10 20", ar.strType + " " + ar.strKey + " " + ar.lngBytesReceived + " " + ar.lngBytesSent);
			assertEquals("[DU20050130]", srv.admin().accountingReadAll().toString());
			// The key data moved out of misc is readable again by its key.
			assertEquals("v", srv.admin().keyDataRead("APP", "bob@a.test", "ab"));
		}
	}
}
