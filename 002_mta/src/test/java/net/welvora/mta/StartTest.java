package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import net.welvora.mta.event.CleanupEvent;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.event.RescanEvent;

class StartTest {
	@Test
	void serverStartsAndAnswersSmtpBanner() throws Exception {
		try (MtaServer srv = new MtaServer("", "").start(); MtaServer.Dialog d = new MtaServer.Dialog(srv.intSMTP)) {
			assertTrue(d.reply().startsWith("220"));
			assertTrue(srv.output().contains("WelvoRa::MTA"));
			srv.domain("example.test");
			assertEquals(1, srv.admin().domainReadAll().size());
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
		t.join(10000);
		assertFalse(t.isAlive());
		MTAEventQueue.dispose();
	}
}
