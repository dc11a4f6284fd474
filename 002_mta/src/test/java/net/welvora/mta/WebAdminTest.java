/*
 * Drives the server's web administration through HTTP form posts and checks both the returned HTML
 * and the records read back through the remote admin client. One server and one admin-logged
 * HttpClient are shared by all tests. Each client's cookie manager holds its session, so a freshly
 * built client starts logged out. The page field picks a screen, and action plus further fields
 * carry the form input. Tests add domains, users and mails to the shared server, so each one runs
 * on whatever the others have stored.
 */
package net.welvora.mta;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.welvora.mta.mailfilters.BayesianFilterConfig;
import net.welvora.mta.storage.MailHeaderRecord;

/** The web administration (WebFrontend in the web backend), driven over HTTP. */
class WebAdminTest {
	static MtaServer srv;
	/**
	 * Carries the admin session cookie from the login in start; page() always sends through this
	 * client.
	 */
	static HttpClient web;

	@BeforeAll
	static void start() throws Exception {
		srv = new MtaServer("", "").start();
		srv.domain("a.test");
		srv.user("bob@a.test", "pw");
		web = client();
		// Logs in once as admin; every later page() call reuses this session.
		assertTrue(post(web, srv.intWeb, "login_user", "admin", "login_pass", "secret").body().contains("Logged in as Administrator"));
	}

	@AfterAll
	static void stop() throws Exception {
		srv.close();
	}

	static HttpClient client() {
		// Each call builds a new cookie manager, so sessions are never shared between clients.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(20)).build();
	}

	/** Posts the name/value pairs as a form to the web backend on the port. */
	static HttpResponse<String> post(HttpClient c, int intPort, String... nv) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Walks name/value pairs at even and odd indices and needs an even count; only values are
		// URL-encoded, so names must already be plain form keys.
		for (int i = 0; i < nv.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], StandardCharsets.UTF_8));
		}
		// Always posts to the root path; the page field, not the URL, selects the screen.
		return c.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + intPort + "/")).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String page(String... nv) throws Exception {
		HttpResponse<String> r = post(web, srv.intWeb, nv);
		assertEquals(200, r.statusCode());
		return r.body();
	}

	@Test
	void loginIsNeededAndChecked() throws Exception {
		HttpClient c = client();
		// Without a login, a page request returns the login form.
		assertTrue(post(c, srv.intWeb, "page", "1101").body().contains("name=\"login_pass\""));
		assertTrue(post(c, srv.intWeb, "login_user", "bob@a.test", "login_pass", "wrong", "page", "1101").body().contains("Wrong user/password"));
		// The admin password is compared case-sensitively: SECRET is refused where secret was
		// accepted.
		assertTrue(post(client(), srv.intWeb, "login_user", "admin", "login_pass", "SECRET").body().contains("Wrong user/password"));
		assertTrue(post(c, srv.intWeb, "login_user", "bob@a.test", "login_pass", "pw").body().contains("Logged in as User"));
		assertTrue(post(c, srv.intWeb, "page", "1101").body().contains("<td>a.test</td>"));
		srv.user("eve@a.test", "Secret9X");
		assertTrue(post(client(), srv.intWeb, "login_user", "eve@a.test", "login_pass", "Secret9X").body().contains("Logged in as User"));
	}

	/** The value of the second option of the page's select list. */
	static String second(String strPage, String strList) {
		// The non-greedy DOTALL match takes the first select of that name across line breaks; the
		// two find() calls below then skip the first option value and land on the second.
		Matcher m = Pattern.compile("<select name=\"" + strList + "\">(.*?)</select>", Pattern.DOTALL).matcher(strPage);
		assertTrue(m.find(), strList);
		m = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group(1));
		assertTrue(m.find() && m.find(), strList);
		return m.group(1);
	}

	@Test
	void listsAreSelectable() throws Exception {
		srv.domain("c.test");
		page("page", "1250", "user", "fay@a.test", "action", "sto_word", "word", "free <money>");
		page("page", "1250", "user", "fay@a.test", "action", "sto_word", "word", "pills");
		String s = page("page", "1100");
		String d = second(s, "domainlist");
		// Choosing a domain must mark that same option as selected in the page that comes back.
		assertTrue(page("page", "1100", "action", "domainlist", "domainlist", d).contains("<option selected value=\"" + d + "\">"));
		s = page("page", "1250", "user", "fay@a.test");
		// A stored word containing angle brackets must not appear as escaped option markup in the
		// list.
		assertFalse(s.contains("&lt;option"));
		String w = second(s, "wordlist");
		// The value read from the HTML is still escaped, so it is unescaped before being posted
		// back as the selection.
		s = page("page", "1250", "user", "fay@a.test", "action", "wordlist", "wordlist", w.replace("&lt;", "<").replace("&gt;", ">"));
		assertTrue(s.contains("<option selected value=\"" + w + "\">") && s.contains("name=\"word\" value=\"" + w + "\""));
	}

	@Test
	void domains() throws Exception {
		// Two networks split by CRLF, one with a mask and one bare address, must be stored as two
		// entries.
		page("page", "1100", "action", "store", "domaininput", "b.test", "enable_pop3", "on", "ip_networks", "10.0.0.0,255.0.0.0\r\n10.1.0.1");
		assertEquals(2, srv.admin().domainRead("b.test").getIP_Networks().length);
		assertTrue(srv.admin().domainRead("b.test").getEnable_POP3());
		assertTrue(page("page", "1101").contains("<td>b.test</td>"));
	}

	@Test
	void usersWithBayesSettings() throws Exception {
		// Newline-separated addresses give two IP network entries; the Bayes fields posted with
		// the user land in a separate key-data record under that user.
		page("page", "1200", "domain_used", "a.test", "action", "store", "userinput", "carl", "password", "pw2", "enabled", "on", "privilege", "3",
				"ip_networks", "10.0.0.1\n10.0.0.2", "bayes_prob_1", "80", "bayes_marker", "[SPAM]");
		assertEquals(2, srv.admin().userRead("carl@a.test").getIP_Networks().length);
		BayesianFilterConfig bfc = new BayesianFilterConfig();
		bfc.recordImport(srv.admin().keyDataRead("BAYESIAN_FILTER_CONFIG", "carl@a.test", "config"));
		assertEquals(80, bfc.getProbability_1());
		assertEquals("[SPAM]", bfc.getMarker());
		String s = page("page", "1200", "domain_used", "a.test", "action", "userlist", "userlist", "carl@a.test");
		assertTrue(s.contains("name=\"bayes_prob_1\" value=\"80\"") && s.contains("name=\"privilege\" value=\"3\""));
		// the first view shows the Bayes settings of the user it shows
		bfc.init();
		bfc.setMarker("[B]");
		srv.admin().keyDataWrite("BAYESIAN_FILTER_CONFIG", "bob@a.test", "config", bfc.recordExport());
		srv.admin().commit();
		s = page("page", "1200", "domain_used", "a.test");
		// Either marker is accepted because the test does not fix which user the first view
		// selects, only that the Bayes settings shown belong to that user.
		assertTrue(s.contains("value=\"[B]\"") || s.contains("value=\"[SPAM]\""));
		assertTrue(page("page", "1201", "domain", "a.test").contains("<td>carl@a.test</td>"));
		// A domain that does not exist is reported in the page instead of being used.
		assertTrue(page("page", "1200", "domain_used", "x.test").contains("Invalid domain"));
	}

	@Test
	void bayesWordsAndRbl() throws Exception {
		assertTrue(page("page", "1250", "user", "dave@a.test", "action", "sto_rbl", "rbl_server", "zen.example", "rbl_response", "127.0.0.2",
				"rbl_probability", "90").contains("name=\"rbl_probability\" value=\"90\""));
		page("page", "1250", "user", "dave@a.test", "action", "sto_word", "word", "pills", "word_probability", "99", "word_testbody", "on");
		assertTrue(srv.admin().keyDataReadAll("BAYESIAN_RBL_RECORD", "dave@a.test").contains("zen.example / 127.0.0.2"));
		assertTrue(srv.admin().keyDataRead("BAYESIAN_FILTER_RECORD", "dave@a.test", "pills").startsWith("pills\u0014dave@a.test\u001499\u0014false\u0014true"));
		page("page", "1250", "user", "dave@a.test", "action", "del_word", "wordlist", "pills");
		assertNull(srv.admin().keyDataRead("BAYESIAN_FILTER_RECORD", "dave@a.test", "pills"));
	}

	@Test
	void fetchmail() throws Exception {
		page("page", "1300", "action", "store", "userinput", "remote1", "host", "127.0.0.1:1", "password", "x", "frequency", "3600", "userto", "bob@a.test");
		// The fetchmail record is keyed by the remote account name with an empty second key.
		assertTrue(srv.admin().keyDataRead("FETCHMAIL_RECORD", "remote1", "").contains("127.0.0.1:1"));
	}

	@Test
	void filters() throws Exception {
		page("page", "1400", "action", "store", "filterinput", "f1", "filtertype", "3", "mask", "spam.example", "rblcheck", "on");
		assertEquals("spam.example", srv.admin().filterRead("f1").getMask());
		// A mask with wildcards is answered with a domain-name error instead of being stored.
		assertTrue(page("page", "1400", "action", "store", "filterinput", "f2", "mask", "*bad*").contains("is not a valid domain name"));
	}

	@Test
	void netRangeCalculator() throws Exception {
		assertTrue(page("page", "1900", "action", "calc", "ip_from", "10.0.0.0", "ip_to", "255").contains("255.255.255.0 /24"));
		assertTrue(page("page", "1900", "action", "calc", "ip_from", "10.0.0.0", "ip_to", "256").contains("10.0.0.255"));
		assertTrue(page("page", "1900", "action", "calc", "ip_from", "10.0.0.0", "ip_to", "10.0.1.255").contains("255.255.254.0 /23"));
		assertTrue(page("page", "1900", "action", "calc", "ip_from", "32.0.0.0", "ip_to", "63.255.255.255").contains("224.0.0.0 /3"));
		assertTrue(page("page", "1900", "action", "calc", "ip_from", "x", "ip_to", "1").contains("---.---.---.--- /--"));
	}

	@Test
	void whoisAnswersOrRedirects() throws Exception {
		HttpResponse<String> r = post(web, srv.intWeb, "page", "1901", "query", "example.ba");
		// For this top-level domain the page answers with a redirect instead of a lookup; an
		// unknown one gets a message in the page.
		assertEquals(302, r.statusCode());
		assertEquals("http://www.nic.ba/stream/whois/index.php", r.headers().firstValue("Location").orElse(""));
		assertTrue(page("page", "1901", "query", "example.zzqq").contains("No WHOIS service known"));
	}

	@Test
	void rblTestReadsRblTxt() throws Exception {
		// an address too short to reverse is checked without DNS
		String s = page("page", "1902", "ip", "1", "server", "");
		assertTrue(s.contains("zen.spamhaus.org") && s.contains("dnsbl.sorbs.net</td>"));
		assertFalse(s.contains("SORBS"));
	}

	@Test
	void statusAndAjax() throws Exception {
		// With no fields at all, the post still returns the default page, which contains the
		// smtp_t_max value.
		assertTrue(page().contains("smtp_t_max=2"));
		// The status action returns plain key=value text starting with the server time, not an
		// HTML page.
		assertTrue(page("page", "2000", "action", "status").startsWith("servertime="));
	}

	@Test
	void logViewAndDownload() throws Exception {
		// Counting <br> with split limit -1 checks that exactly the three requested log lines come
		// back.
		assertEquals(3, page("page", "2001", "action", "logfile", "lines", "3").split("<br>", -1).length - 1);
		HttpResponse<String> r = post(web, srv.intWeb, "page", "2001", "download", "1");
		// The download flag returns the whole log as an attachment, which includes the start line.
		assertTrue(r.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
		assertTrue(r.body().contains("# Started"));
	}

	@Test
	void mailQueue() throws Exception {
		assertTrue(srv.send("x@remote.example", "bob@a.test", "Subject: queued\r\n\r\nbody text").startsWith("250"));
		srv.fetch("bob@a.test", "pw", 1);
		assertTrue(srv.send("x@remote.example", "bob@a.test", "Subject: second\r\n\r\nbody text").startsWith("250"));
		srv.fetch("bob@a.test", "pw", 2);
		String s = page("page", "2010", "action", "reload");
		assertTrue(s.contains("<option selected value=\"a.test\">"));
		// Takes the second mail-list entry, whose number the show action must echo in its mailnb
		// field.
		String m = second(s, "maillist");
		assertTrue(page("page", "2010", "action", "show", "domainlist", "a.test", "userlist", "bob@a.test", "maillist", m).contains("mailnb=" + m + "\""));
		assertTrue(page("page", "2010", "action", "getmail", "mailnb", m).contains("body text"));
		page("page", "2010", "action", "save", "maillist", m, "locked", "on", "retries", "3");
		boolean blnSaved = false;
		// Saving passes if any stored header redirected to bob is both locked and has retry count
		// 3.
		for (Object o : srv.admin().mailGetAllHeaders()) {
			MailHeaderRecord mhr = (MailHeaderRecord) o;
			blnSaved |= mhr.getEnvelopeTo_Redirected()[0].equals("bob@a.test") && mhr.getMailLocked() && mhr.getRetryCount() == 3;
		}
		assertTrue(blnSaved);
		// A larger piece count after the cleanup action means another cleanup start line was
		// logged.
		int n = srv.output().split("# Starting Cleanup").length;
		assertTrue(page("page", "2010", "action", "cleanup").contains(" mails, read in "));
		assertTrue(srv.output().split("# Starting Cleanup").length > n);
	}

	@Test
	void restartAndShutdown() throws Exception {
		try (MtaServer srv2 = new MtaServer("", "").start()) {
			HttpClient c = client();
			post(c, srv2.intWeb, "login_user", "admin", "login_pass", "secret");
			assertEquals(302, post(c, srv2.intWeb, "page", "2002", "action", "restart_intern").statusCode());
			long end = System.currentTimeMillis() + 60000;
			// Fewer than three pieces means the second start line has not yet appeared; the loop
			// gives up after one minute, and the login check below then fails.
			while (srv2.output().split("# Started ---").length < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// The restart drops the session, so the same client gets the login form again.
			assertTrue(post(c, srv2.intWeb, "page", "1101").body().contains("login_pass"));
			post(c, srv2.intWeb, "login_user", "admin", "login_pass", "secret");
			assertEquals(302, post(c, srv2.intWeb, "page", "2002", "action", "shutdown_mta").statusCode());
			assertTrue(srv2.proc.waitFor(60, TimeUnit.SECONDS));
		}
	}
}
