/*
 * Checks that the running server reacts to control files created in its working folder: cleanup,
 * rescan, restart, fullrestart and shutdown. One server is shared by the ordered tests. It starts
 * once, with startup notices off, forwarding pointed at a free local port where nothing listens,
 * and a mail import rescan setting. The fourth ordered test ends that shared server through the
 * fullrestart file, so it must come after the others that use it. The shutdown test starts and
 * ends a server of its own.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import de.norvania.util.LogContext;
import net.welvora.mta.storage.RemoteStorageManager_Client;
import net.welvora.mta.storage.StatisticsRecord;

/** Watchdog files in the working folder; the server ends with the full restart. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WatchdogTest {
	private MtaServer srv;

	@BeforeAll
	void start() throws Exception {
		// Forwarding goes to a closed loopback port.
		srv = new MtaServer("postmaster_notify_startup=false\nfwd_host=*:" + MtaServer.freePort(), "[MAIL_IMPORT]\nrescan=1");
		srv.start();
		srv.domain("example.test");
		srv.user("alice@example.test", "pw");
	}

	@AfterAll
	void stop() throws Exception {
		srv.close();
	}

	static void touch(MtaServer srv, String strName) throws Exception {
		Files.createFile(srv.dir.resolve(strName));
	}

	/** Polls the condition for up to a minute. */
	static void until(Callable<Boolean> c) throws Exception {
		// The deadline is fixed once; each false result sleeps 200 ms, and the assertion fails on
		// the first check made after the minute.
		long end = System.currentTimeMillis() + 60000;
		while (!c.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	private int count(String strText) throws Exception {
		// With limit -1, trailing empty pieces are kept, so the piece count minus one is the
		// number of occurrences; for example "aXbX" split on "X" gives three pieces, so the count
		// is two.
		return srv.output().split(Pattern.quote(strText), -1).length - 1;
	}

	/** Mail files in the users' mail folders. */
	private long files() throws Exception {
		try (Stream<Path> s = Files.walk(srv.dir.resolve("mails"))) {
			// Counts only stored .ML files and leaves out any path containing outbound, so queued
			// outgoing mails are not counted.
			return s.filter(p -> p.toString().endsWith(".ML") && !p.toString().contains("outbound")).count();
		}
	}

	@Test
	@Order(1)
	void cleanupFileRemovesDeletedMails() throws Exception {
		srv.send("x@remote.test", "alice@example.test", "Subject: old\r\n\r\nbody");
		srv.fetch("alice@example.test", "pw", 1);
		try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intPOP3)) {
			d.reply();
			d.login("alice@example.test", "pw");
			assertTrue(d.cmd("DELE 1").startsWith("+OK"));
			d.cmd("QUIT");
		}
		// DELE only flags the mail; its file stays until the cleanup.
		until(() -> "".equals(BackgroundJobsTest.mails(srv, "alice@example.test")));
		assertEquals(1, files());
		touch(srv, "cleanup");
		until(() -> files() == 0);
		// Expects two finished cleanup lines in the whole output so far, one of them from the
		// cleanup that the file started.
		assertEquals(2, count("Quota cleanup finished"));
	}

	@Test
	@Order(2)
	void rescanFileKicksForwarder() throws Exception {
		// Remembers the earlier count, so only a scan logged after the rescan file satisfies the
		// wait below.
		int n = count("Scanning for outgoing mails");
		touch(srv, "rescan");
		until(() -> count("# Rescan initiated") == 1 && count("Scanning for outgoing mails") > n);
	}

	@Test
	@Order(3)
	void restartKeepsStatistics() throws Exception {
		srv.send("x@remote.test", "alice@example.test", "Subject: count\r\n\r\nbody");
		srv.fetch("alice@example.test", "pw", 1);
		// A mail dropped into the import folder is addressed to a loopback address literal, so it
		// goes outbound and gives the forwarder work that the wait below looks for in the forward
		// counter.
		Files.writeString(srv.dir.resolve("import/out"), "To: x@[127.0.0.1]\nSubject: out\n\nbody\n");
		StatisticsRecord[] sr = new StatisticsRecord[1];
		// Assigns inside the condition so that the last record read stays in sr for comparison
		// after the restart.
		until(() -> (sr[0] = srv.admin().statsGet()).lngPOP3_accesses > 0 && sr[0].lngSMTP_accesses > 0
				&& sr[0].lngFWD_accesses > 0 && sr[0].intMPA_peak > 0);
		touch(srv, "restart");
		// A second start line in the output means the restart has finished.
		until(() -> count("# Started") == 2);
		RemoteStorageManager_Client rsm = new RemoteStorageManager_Client();
		rsm.setLogContext(new LogContext());
		rsm.connectToServer("127.0.0.1:" + srv.intRemote, "admin", "secret");
		StatisticsRecord sr2 = rsm.statsGet();
		rsm.dispose();
		// An unchanged start time and counters that are no lower show that the restart kept the
		// statistics; the exported record becomes the failure message.
		assertEquals(sr[0].lngTimeStarted, sr2.lngTimeStarted);
		assertTrue(sr2.lngPOP3_accesses >= sr[0].lngPOP3_accesses && sr2.lngSMTP_accesses >= sr[0].lngSMTP_accesses
				&& sr2.lngFWD_accesses >= sr[0].lngFWD_accesses && sr2.intMPA_peak >= sr[0].intMPA_peak, sr2.recordExport());
	}

	@Test
	@Order(4)
	void fullrestartFileExits50() throws Exception {
		touch(srv, "fullrestart");
		assertTrue(srv.proc.waitFor(60, TimeUnit.SECONDS));
		// Exit code 50 marks the full restart, unlike the 0 expected from the shutdown file below.
		assertEquals(50, srv.proc.exitValue());
	}

	@Test
	void shutdownFileExits0() throws Exception {
		try (MtaServer srv = new MtaServer("postmaster_notify_startup=false", "").start()) {
			touch(srv, "shutdown");
			assertTrue(srv.proc.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, srv.proc.exitValue());
		}
	}
}
