package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.UserRecord;

/** Forwarding (FWD) to a socket exchanger found through the test's DNS server. */
class FwdTest {
	/**
	 * lit@ leads to an address literal, which needs no MX lookup. part@ splits between a recipient
	 * the exchanger takes and one it answers with 450.
	 */
	static final String LITERAL = "[USER_ALIAS]\nalias=lit@example.test: carol@[127.0.0.1]"
			+ "\nalias=part@example.test: bob@plain.test, tempfail@plain.test";
	static Exchanger mx;
	static MtaServer srv;

	/** A remote SMTP server on 127.0.0.1-3, one port: 450 to RCPT *tempfail*, 550 to *@reject*. */
	static class Exchanger {
		/**
		 * One free port, bound on each of the three loopback addresses below.
		 */
		final int intPort = MtaServer.freePort();
		final BlockingQueue<String> dialogues = new LinkedBlockingQueue<>();
		final ServerSocket[] socks = new ServerSocket[3];

		Exchanger() throws IOException {
			for (int i = 0; i < socks.length; i++) {
				socks[i] = new ServerSocket(intPort, 10, InetAddress.getByName("127.0.0." + (i + 1)));
				ServerSocket ss = socks[i];
				// One accept thread per address; it ends when close makes accept throw.
				Thread t = new Thread(() -> {
					while (true) {
						try (Socket s = ss.accept()) {
							dialogues.add(talk(s));
						} catch (IOException e) {
							return;
						}
					}
				});
				t.setDaemon(true);
				t.start();
			}
		}

		private static String talk(Socket s) throws IOException {
			s.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
			// A dialogue starts with the local address the MTA reached, which tells tests which
			// exchanger was chosen.
			StringBuilder sb = new StringBuilder(s.getLocalAddress().getHostAddress() + "\n");
			String l = "";
			out.write("220 mx ready\r\n");
			out.flush();
			// l starts empty so the loop runs; it stops after answering QUIT or at end of stream.
			while (!l.equals("QUIT") && (l = in.readLine()) != null) {
				sb.append(l).append("\n");
				String strReply = l.contains("tempfail") ? "450 try later" : l.contains("@reject") ? "550 no such user" : "250 ok";
				// strReply was taken from the DATA line, so after 354 and the terminating dot the
				// reply is "250 ok", whatever the body holds.
				if (l.equals("DATA")) {
					out.write("354 go on\r\n");
					out.flush();
					while ((l = in.readLine()) != null && !l.equals(".")) {
						sb.append(l).append("\n");
					}
				}
				out.write((l.equals("QUIT") ? "221 bye" : strReply) + "\r\n");
				out.flush();
			}
			return sb.toString();
		}

		/** The next dialogue that holds the text. */
		String dialogue(String strText) throws Exception {
			String s;
			// Waits up to 60 s for each dialogue; ones without the text are taken off the queue
			// and dropped.
			while ((s = dialogues.poll(60, TimeUnit.SECONDS)) != null) {
				if (s.contains(strText)) {
					return s;
				}
			}
			throw new AssertionError("no dialogue with " + strText);
		}

		void close() throws IOException {
			for (ServerSocket ss : socks) {
				ss.close();
			}
		}
	}

	/** A server with the mailboxes of example.test. */
	static MtaServer server(String strTop, String strSections) throws Exception {
		MtaServer s = new MtaServer(strTop, strSections);
		// the mailboxes exist before the server sends its start notice to the postmaster
		DomainRecord dr = new DomainRecord();
		dr.setDomainName("example.test");
		s.store("domains", "example.test", dr);
		for (String strUser : new String[] { "alice", "bob", "postmaster" }) {
			UserRecord ur = new UserRecord();
			ur.setUserName(strUser + "@example.test");
			ur.setPassWord("pw");
			s.store("users", ur.getUserName(), ur);
		}
		s.start();
		return s;
	}

	/** The mails as one text, line breaks and runs of spaces made one space (notices are wrapped). */
	static String flat(String[] mails) {
		// For example "a\r\n  b" and "c" become "a b c", so a phrase still matches across the
		// wrap.
		return String.join(" ", mails).replaceAll("\\s+", " ");
	}

	static String mail(String strSubject) {
		return "Subject: " + strSubject + "\r\n\r\nbody line";
	}

	static String settings(String strNameServer) {
		// fwd_host sends every domain to the exchanger port. trusted_networks covers all of 127/8,
		// and fwd_no_delivery keeps the MTA away from 127.0.0.3.
		return "nameserver=" + strNameServer + "\nfwd_host=*:" + mx.intPort + "\nfwd_helo_host=helo.welvora.test"
				+ "\ntrusted_networks=127.0.0.0,255.0.0.0\nfwd_instances=1\nfwd_retry_delay=1\nfwd_retry_notify=1"
				+ "\nfwd_no_delivery=127.0.0.3";
	}

	@BeforeAll
	static void start() throws Exception {
		DnsServer.get().mx("plain.test", 10, "mx.plain.test").a("mx.plain.test", "127.0.0.1")
				.mx("order.test", 20, "mx20.order.test").mx("order.test", 10, "mx10.order.test")
				.a("mx20.order.test", "127.0.0.2").a("mx10.order.test", "127.0.0.1")
				.mx("filtered.test", 10, "mx10.filtered.test").mx("filtered.test", 20, "mx20.filtered.test")
				.a("mx10.filtered.test", "127.0.0.3").a("mx20.filtered.test", "127.0.0.2")
				.mx("tempfail.test", 10, "mx.plain.test").mx("reject.test", 10, "mx.plain.test")
				.mx("down.test", 10, "mx.down.test").a("mx.down.test", "127.0.0.5");
		mx = new Exchanger();
		srv = server(settings("127.0.0.1"), LITERAL);
	}

	@AfterAll
	static void stop() throws Exception {
		srv.close();
		mx.close();
	}

	@Test
	void deliversToTheExchangerOfTheDomain() throws Exception {
		assertTrue(srv.send("alice@example.test", "bob@plain.test", mail("hello plain")).startsWith("250"));
		String s = mx.dialogue("hello plain");
		// The first line is the address the MTA connected to; HELO uses fwd_helo_host.
		assertTrue(s.startsWith("127.0.0.1\nHELO helo.welvora.test\nMAIL FROM:<alice@example.test>\nRCPT TO:<bob@plain.test>\nDATA\n"), s);
		// an address literal (SMTP takes one only through an alias) needs no DNS
		srv.send("alice@example.test", "lit@example.test", mail("hello literal"));
		assertTrue(mx.dialogue("hello literal").contains("RCPT TO:<carol@[127.0.0.1]>"));
	}

	@Test
	void triesTheMostPreferredExchangerNotExcluded() throws Exception {
		srv.send("alice@example.test", "bob@order.test", mail("to order"));
		assertTrue(mx.dialogue("to order").startsWith("127.0.0.1\n"));
		srv.send("alice@example.test", "bob@filtered.test", mail("to filtered"));
		assertTrue(mx.dialogue("to filtered").startsWith("127.0.0.2\n"));
	}

	MailHeaderRecord queued(String strTo) throws Exception {
		// Polls the admin header list every 300 ms for up to 60 s for a mail to that first
		// recipient that has been tried at least once.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			for (Object o : srv.admin().mailGetAllHeaders()) {
				MailHeaderRecord mhr = (MailHeaderRecord) o;
				if (mhr.getEnvelopeTo_Redirected()[0].equals(strTo) && mhr.getRetryCount() > 0) {
					return mhr;
				}
			}
		}
		throw new AssertionError("not queued for retry: " + strTo);
	}

	@Test
	void keepsAMailForRetryOn4xxOrNoConnection() throws Exception {
		srv.send("alice@example.test", "x@tempfail.test", mail("later"));
		MailHeaderRecord mhr = queued("x@tempfail.test");
		assertEquals(1, mhr.getRetryCount());
		long lngWait = mhr.getTimeNextRetry() - System.currentTimeMillis();
		// The next try must be due between 30 and 60 s from now.
		assertTrue(lngWait > 30000 && lngWait <= 60000, "next try in " + lngWait);
		// a delivery after a 4xx is no retry (and sends no "success after retry" notice)
		srv.send("alice@example.test", "bob@plain.test", mail("after 4xx"));
		mx.dialogue("after 4xx");
		srv.send("alice@example.test", "y@down.test", mail("nobody listens"));
		assertEquals(1, queued("y@down.test").getRetryCount());
		// a mail that some recipients took is kept for retry only to the others
		srv.send("alice@example.test", "part@example.test", mail("partly"));
		assertTrue(mx.dialogue("partly").contains("RCPT TO:<bob@plain.test>"));
		assertEquals(1, queued("tempfail@plain.test").getEnvelopeTo_Redirected().length);
		// Alice gets three notices: one each for "later", "nobody listens" and "partly".
		String[] notices = srv.fetch("alice@example.test", "pw", 3);
		assertEquals(3, notices.length);
		String s = flat(notices);
		assertTrue(s.contains("<x@tempfail.test>: 450 try later") && s.contains("This is retry 1 of 500."), s);
		assertTrue(s.contains("no connection to the mailserver for down.test can be made"), s);
	}

	@Test
	void bouncesOn5xxOrNoExchanger() throws Exception {
		srv.send("bob@example.test", "x@reject.test", mail("refused"));
		srv.send("bob@example.test", "x@nomx.test", mail("no mx"));
		String[] notices = srv.fetch("bob@example.test", "pw", 2);
		assertEquals(2, notices.length);
		String s = flat(notices);
		// The bounce for the 550 quotes the original body with "| " in front of each line.
		assertTrue(s.contains("<x@reject.test>: 550 no such user") && s.contains("| body line"), s);
		assertTrue(s.contains("no mailserver was found for domain nomx.test"), s);
		// a bounce of a bounce goes to postmaster_name
		srv.send("", "y@reject.test", mail("bounce"));
		assertTrue(srv.fetch("postmaster@example.test", "pw", 1)[0].contains("<y@reject.test>: 550"));
	}

	@Test
	void dropsANoticeThatFailsOnItsWayToThePostmaster() throws Exception {
		// A separate server whose postmaster sits on reject.test, so the notice is refused as
		// well; the start-up notice is off so it adds no Notify line.
		try (MtaServer s = server("postmaster_name=pm@reject.test\npostmaster_notify_startup=false\n" + settings("127.0.0.1"), "")) {
			s.send("", "x@reject.test", mail("to nobody"));
			s.waitFor("? Notice to the postmaster dropped", 30);
			// Split with limit -1 yields one more piece than occurrences, so one "# Notify" line
			// gives two pieces and a count of 1.
			assertEquals(1, s.output().split("# Notify pm@reject.test", -1).length - 1);
		}
	}

	@Test
	void resolvesTheDomainAsHostWithoutNameserver() throws Exception {
		try (MtaServer s = server(settings(""), LITERAL)) {
			s.send("alice@example.test", "bob@127.0.0.1", mail("no dns"));
			assertTrue(mx.dialogue("no dns").contains("RCPT TO:<bob@127.0.0.1>"));
			// a failed lookup bounces the mail (it was deleted as delivered before)
			s.send("alice@example.test", "lit@example.test", mail("literal"));
			assertTrue(flat(s.fetch("alice@example.test", "pw", 1)).contains("no mailserver was found for domain [127.0.0.1]"));
		}
	}
}
