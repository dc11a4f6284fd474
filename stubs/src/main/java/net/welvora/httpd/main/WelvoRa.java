package net.welvora.httpd.main;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the maker's separate web server (not available), handing on to Jetty in this JVM.
 * Reads host and port from &lt;resource dir&gt;webserver.ini and serves the web administration
 * (net.welvora.mta.admin.html.WebFrontend) with its templates from the resource dir. The mode
 * flags are not used.
 */
public class WelvoRa {
	private Server srv = null;

	public WelvoRa(long lngMode, String strResourceDir) throws Exception {
		Properties prp = new Properties();
		try (Reader rd = new FileReader(strResourceDir + "webserver.ini")) {
			prp.load(rd);
		}

		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = ctx.addServlet("net.welvora.mta.admin.html.WebFrontend", "/*");
		holder.setInitParameter("FILERESDIR", strResourceDir);

		srv = new Server(new InetSocketAddress(prp.getProperty("host"), Integer.parseInt(prp.getProperty("port").trim())));
		srv.setHandler(ctx);
		srv.start();
	}

	public void dispose() {
		try {
			srv.stop();
		}
		catch (Exception e) {
			// Ignore
		}
	}
}
