package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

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
}
