package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** RBL check of the SMTP client's address against the test's DNS server. */
class RblTest {
	@Test
	void refusesAListedAddressUnlessWhitelisted() throws Exception {
		DnsServer.get().a("1.0.0.127.rbl.test", "127.0.0.2").txt("1.0.0.127.rbl.test", "listed here")
				.a("1.0.0.127.other.test", "127.0.0.2");
		// other.test lists 127.0.0.1 with another result than the one asked for
		try (MtaServer srv = FwdTest.server("nameserver=127.0.0.1", "[RBL]\nblacklist=other.test,127.0.0.9"
				+ "\nblacklist=rbl.test,127.0.0.2\nwhitelist=friend@remote.test")) {
			assertEquals("556 listed here", srv.send("x@remote.test", "alice@example.test", FwdTest.mail("spam")));
			assertTrue(srv.send("friend@remote.test", "alice@example.test", FwdTest.mail("ham")).startsWith("250"));
			// RBLCheck main does one lookup
			srv.process("net.welvora.mta.util.RBLCheck", "127.0.0.1", "rbl.test").start().waitFor();
			srv.waitFor("127.0.0.1 / rbl.test: listed here", 30);
		}
	}
}
