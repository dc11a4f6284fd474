package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.storage.*;

/** The remote admin port and the file storage behind it, driven through RemoteStorageManager_Client. */
class RemoteAdminTest {

	static int logon(MtaServer srv, String strUser, String strPass) {
		RemoteStorageManager_Client c = new RemoteStorageManager_Client();
		try {
			return c.connectToServer("127.0.0.1:" + srv.intRemote, strUser, strPass);
		} finally {
			c.dispose();
		}
	}

	static MailHeaderRecord mail(String strUID, String strTo) {
		MailHeaderRecord mhr = new MailHeaderRecord();
		mhr.setUID(strUID);
		mhr.setEnvelopeFrom_Redirected("x@y.test");
		mhr.addEnvelopeTo_Orginal(strTo);
		mhr.addEnvelopeTo_Redirected(strTo);
		mhr.setTimeReceived(System.currentTimeMillis());
		return mhr;
	}

	static String body(StorageManager sm, MailHeaderRecord mhr) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		POP3OutputWriter w = new POP3OutputWriter(new LineWriter(out));
		sm.mailReadBody(mhr, w);
		w.flush();
		return out.toString("ISO-8859-1");
	}

	@Test
	void logonOutcomes() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			srv.domain("a.test");
			UserRecord ur = srv.user("bob@a.test", "pw");
			ur.setPrivilege(3);
			srv.admin().userWrite(ur);
			assertEquals(5, logon(srv, "admin", "secret"));
			assertEquals(3, logon(srv, "bob@a.test", "pw"));
			assertEquals(-1, logon(srv, "nobody@a.test", "pw"));
			assertEquals(-2, logon(srv, "bob@a.test", "wrong"));
		}
	}

	@Test
	void recordsThroughClient() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			assertEquals("a.test", sm.domainRead("a.test").getDomainName());
			assertEquals(1, sm.domainReadAll().size());
			assertEquals("[bob@a.test]", sm.userReadAllByDomain("a.test").toString());
			assertEquals("pw", sm.userRead("bob@a.test").getPassWord());
			FilterRecord fr = new FilterRecord();
			fr.setName("f1");
			fr.setMask("10.0.0.0");
			sm.filterWrite(fr);
			assertEquals("10.0.0.0", sm.filterRead("f1").getMask());
			assertEquals("[f1]", sm.filterReadAll().toString());
			sm.filterDelete("f1");
			assertNull(sm.filterRead("f1"));
			sm.keyDataWrite("APP", "bob@a.test", "k", "v");
			assertEquals("v", sm.keyDataRead("APP", "bob@a.test", "k"));
			assertEquals("[k]", sm.keyDataReadAll("APP", "bob@a.test").toString());
			sm.keyDataDelete("APP", "bob@a.test", "k");
			assertNull(sm.keyDataRead("APP", "bob@a.test", "k"));
			MailingListRecord mlr = new MailingListRecord();
			mlr.setName("list@a.test");
			mlr.setOwner(new String[] {"bob@a.test"});
			mlr.setSubscribers(new String[] {"bob@a.test"});
			sm.mailinglistWrite(mlr);
			assertEquals("bob@a.test", sm.mailinglistRead("list@a.test").getSubscribers()[0]);
			assertEquals("[list@a.test]", sm.mailinglistReadAll().toString());
			sm.mailinglistDelete("list@a.test");
			assertNull(sm.mailinglistRead("list@a.test"));
			sm.userDelete("bob@a.test");
			assertNull(sm.userRead("bob@a.test"));
			sm.domainDelete("a.test");
			assertNull(sm.domainRead("a.test"));
			assertEquals("", sm.licenceCheck());
			assertTrue(sm.statsGet().lngTimeCurrent > 0);
			assertTrue(String.join("\n", sm.logGet()).contains("R domain delete"));
			sm.adminForceFetchmail();
			srv.waitFor("R force fetchmail", 20);
		}
	}

	@Test
	void mailsThroughClient() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			srv.user("eve@a.test", "pw");
			sm.mailWriteFromString(mail("M1", "bob@a.test"), "Subject: one\r\n\r\nhello\r\n");
			sm.commit();
			Vector v = sm.mailGetHeadersForUser("bob@a.test");
			assertEquals(1, v.size());
			MailHeaderRecord mhr = (MailHeaderRecord) v.elementAt(0);
			assertTrue(body(sm, mhr).contains("hello"));
			System.err.println("ALL " + sm.mailGetAllHeaders());
			MailHeaderRecord mhrNew = (MailHeaderRecord) mhr.clone();
			mhrNew.recipientReset();
			mhrNew.addEnvelopeTo_Redirected("eve@a.test");
			sm.mailMove(mhr, mhrNew);
			sm.commit();
			assertEquals(0, sm.mailGetHeadersForUser("bob@a.test").size());
			assertTrue(body(sm, mhrNew).contains("hello"));
			Files.walk(srv.dir).forEach(System.err::println);
			System.err.println(srv.output());
		}
	}

	@Test
	void domainRenameKeepsMail() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start()) {
			StorageManager sm = srv.admin();
			srv.domain("a.test");
			srv.user("bob@a.test", "pw");
			sm.mailWriteFromString(mail("M1", "bob@a.test"), "Subject: one\r\n\r\nhello\r\n");
			sm.commit();
			sm.domainRename("a.test", "b.test");
			sm.commit();
			assertEquals("b.test", sm.domainRead("a.test").getDomainAlias());
			assertNull(sm.userRead("bob@a.test"));
			Vector v = sm.mailGetHeadersForUser("bob@b.test");
			assertEquals(1, v.size());
			assertTrue(body(sm, (MailHeaderRecord) v.elementAt(0)).contains("hello"));
		}
	}
}
