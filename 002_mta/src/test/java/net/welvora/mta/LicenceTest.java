package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The evaluation copy (no key file) and its limits of 2 domains and 5 users. */
class LicenceTest {
	@Test
	void limitsWarnThenSlowDown() throws Exception {
		try (MtaServer srv = new MtaServer("postmaster_notify_startup=false", "").start()) {
			try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intPOP3)) {
				d.reply();
				String s = d.cmd("LIC");
				assertTrue(s.startsWith("+OK") && s.contains("EVALUATION COPY") && s.contains("2 Domains; 5 Users"), s);
			}
			srv.domain("example.test");
			srv.user("admin@example.test", "pw");
			assertEquals("", srv.admin().licenceCheck());

			// 3 domains and 6 users: warning, mailed to the postmaster; the liccheck file runs it.
			srv.domain("d2.test");
			srv.domain("d3.test");
			for (int i = 0; i < 5; i++) {
				srv.user("u" + i + "@d2.test", "pw");
			}
			WatchdogTest.touch(srv, "liccheck");
			String strWarning = "Warning: Too many Domains (3, max: 2), Users (6, max: 5).";
			srv.waitFor("! " + strWarning, 60);
			String strMail = BackgroundJobsTest.mail(srv, "admin@example.test", "Licencemanager");
			assertTrue(strMail.contains(strWarning), strMail);

			// 4 domains: error, and every log line now waits 2 s or more.
			srv.domain("d4.test");
			long t = System.currentTimeMillis();
			assertEquals("Error: Too many Domains (4, max: 2), Users (6, max: 5). Server will run slower.", srv.admin().licenceCheck());
			assertTrue(System.currentTimeMillis() - t >= 2000);

			// Back to a warning: the slow-down ends.
			srv.admin().domainDelete("d4.test");
			assertEquals(strWarning, srv.admin().licenceCheck());
			t = System.currentTimeMillis();
			srv.admin().licenceCheck();
			assertTrue(System.currentTimeMillis() - t < 2000);
		}
	}
}
