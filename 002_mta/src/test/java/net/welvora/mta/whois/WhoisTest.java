package net.welvora.mta.whois;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;

/**
 * Whois as its user runs it: the registry names resolve to a whois responder on 127.0.0.1:43
 * through a hosts file given to the JVM (jdk.net.hosts.file), as /etc/hosts would on a machine.
 */
class WhoisTest {
	private final List<String> vecQueries = Collections.synchronizedList(new ArrayList<>());
	private int intIP = 0;

	@Test
	void queriesRegistriesAndParsesAnswers() throws Exception {
		Path hosts = Files.createTempFile("hosts", "");
		Files.writeString(hosts, "127.0.0.1 whois.denic.de whois.internic.net whois.registrar.example"
				+ " whois.afrinic.net whois.apnic.net whois.arin.net\n");
		try (ServerSocket ss = bind43()) {
			Thread t = new Thread(() -> serve(ss));
			t.setDaemon(true);
			t.start();
			// leading text up to the first "domain" line is dropped; "-T dn %1" filled in
			assertEquals("Answer from whois.denic.de/127.0.0.1\nDomain: example.de\nStatus: connect\n",
					whois(hosts, "Example.DE"));
			// "Whois Server:" referral, asked with "%1"; no "domain" line: whole answer kept
			assertEquals("Answer from whois.registrar.example/127.0.0.1\nRegistrar\n\nRegistrant: Example Inc.\n",
					whois(hosts, "example.com"));
			// registries that are not responsible are passed over
			assertEquals("Answer from whois.arin.net/127.0.0.1\nNetRange: 192.0.2.0 - 192.0.2.255\n",
					whois(hosts, "192.0.2.1"));
			// a compressed 6to4 address: the groups left out are 0, so 192.0.0.0 is asked
			assertEquals("Answer from whois.afrinic.net/127.0.0.1\nNo entries found\n", whois(hosts, "2002:C000::"));
			assertTrue(whois(hosts, "example.org").startsWith(
					"Error connecting to whois.publicinterestregistry.net: java.net.UnknownHostException"));
			assertEquals(List.of("-T dn example.de", "=example.com", "example.com", "192.0.2.1", "192.0.2.1", "192.0.2.1", "192.0.0.0"),
					vecQueries);
		}

		// no connection: a web-only registry is handed back, an unknown TLD has no server
		Whois who = new Whois();
		WhoisResult wr = who.query("example.af");
		assertEquals(0, wr.intResult);
		assertEquals("http://www.nic.af/whois.jsp", wr.ws.strWhoisHost + wr.ws.strQuery);
		assertTrue(whois(hosts, "example.ba").endsWith("\nhttp://www.nic.ba/stream/whois/index.php\n"));
		assertEquals(1, who.query("example.invalid").intResult);
		assertEquals("Germany", who.getCountry("example.de", "?"));
		assertEquals("United Kingdom", who.getCountry("example.co.uk", "?"));
		assertEquals("Germany", who.getCountry("Mail.Example.DE", "?"));
	}

	private static ServerSocket bind43() throws Exception {
		for (int i = 0;; i++) {
			try {
				return new ServerSocket(43, 5, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {
				if (i > 60) {
					throw e;
				}
				Thread.sleep(500); // another whois test may hold the port
			}
		}
	}

	private void serve(ServerSocket ss) {
		while (true) {
			try (Socket sok = ss.accept()) {
				String q = new BufferedReader(new InputStreamReader(sok.getInputStream())).readLine();
				vecQueries.add(q);
				String a = "No entries found\r\n";
				if (q.equals("-T dn example.de")) {
					a = "\r\n\r\n% DENIC whois\r\n\r\nDomain: example.de\r\nStatus: connect\r\n";
				} else if (q.equals("=example.com")) {
					a = "Domain Name: EXAMPLE.COM\r\n   Whois Server: whois.registrar.example\r\n";
				} else if (q.equals("example.com")) {
					a = "\r\nRegistrar\r\n\r\nRegistrant: Example Inc.\r\n";
				} else if (q.equals("192.0.2.1")) {
					a = new String[] { "inetnum:  0.0.0.0 - 255.255.255.255\r\n", "% No match found\r\n",
							"NetRange: 192.0.2.0 - 192.0.2.255\r\n" }[Math.min(intIP++, 2)];
				}
				sok.getOutputStream().write(a.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String whois(Path hosts, String strQuery) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
				"net.welvora.mta.whois.Whois", strQuery).redirectErrorStream(true).start();
		String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor();
		return s.replace("\r\n", "\n");
	}
}
