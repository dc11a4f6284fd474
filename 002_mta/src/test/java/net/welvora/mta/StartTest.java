/*
 * Starts a test MTA server in several ways and checks how start-up behaves. In the first case, an
 * unreadable statistics entry is logged and skipped, and the server still answers on SMTP. In the
 * second, a storage manager that fails on its second construction makes the process stop. In the
 * third, the event queue's synchronous post must return even while a listener posts from inside
 * its handler. Each server test holds MtaServer in try-with-resources, so the server is closed
 * when the block exits.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import net.welvora.mta.event.CleanupEvent;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.event.RescanEvent;
import net.welvora.mta.storage.file.FileStorage;

class StartTest {
	@Test
	void serverStartsAndAnswersSmtpBanner() throws Exception {
		try (MtaServer srv = new MtaServer("", "")) {
			// a statistics file that cannot be read is logged and skipped
			Files.createDirectory(srv.dir.resolve("stats.$$$"));
			srv.start();
			assertTrue(srv.output().contains("? Cannot read statistics record"));
			try (MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
				assertTrue(d.reply().startsWith("220"));
			}
			assertTrue(srv.output().contains("WelvoRa::MTA"));
			srv.domain("example.test");
			// Adding one domain through the fixture must leave exactly one domain in storage, read
			// back over the remote admin client.
			assertEquals(1, srv.admin().domainReadAll().size());
		}
	}

	/** A storage manager that only the first caller (the server's own) gets. */
	public static class FirstOnlyStorage extends FileStorage {
		/**
		 * The counter is static and counts constructions in the running JVM, so the first
		 * construction succeeds and every later one throws.
		 */
		static int intCount = 0;

		public FirstOnlyStorage() {
			if (++intCount > 1) {
				throw new IllegalStateException("no storage");
			}
		}
	}

	@Test
	void instanceWithoutStorageStopsStartup() throws Exception {
		try (MtaServer srv = new MtaServer("storage_manager=" + FirstOnlyStorage.class.getName(), "")) {
			// Runs the main class as its own process instead of calling srv.start(), then waits up
			// to 60 seconds for the stop line in its output.
			srv.proc = srv.process("net.welvora.mta.main.WelvoRa").start();
			srv.waitFor("# Stopped", 60);
		}
	}

	@Test
	void syncEventWhileListenerPosts() throws Exception {
		CountDownLatch in = new CountDownLatch(1), go = new CountDownLatch(1);
		MTAEventQueue.addListener(e -> {
			if (e instanceof RescanEvent) {
				in.countDown();
				try {
					go.await();
				} catch (InterruptedException ie) {
				}
				MTAEventQueue.postEvent(new CleanupEvent());
			}
		});
		MTAEventQueue.postEvent(new RescanEvent());
		in.await();
		Thread t = new Thread(() -> MTAEventQueue.postEventSync(new CleanupEvent()));
		t.start();
		// the sync caller waits for the dispatcher, which then posts from inside the listener
		while (t.getState() != Thread.State.BLOCKED) {
			Thread.sleep(10);
		}
		go.countDown();
		// The join is limited to 10 seconds, so a sync post that never returns leaves the thread
		// alive and fails the assertion below.
		t.join(10000);
		assertFalse(t.isAlive());
		MTAEventQueue.dispose();
	}
}
