package net.welvora.httpd.main;

/**
 * Stand-in for the maker's separate web server (placeholder until the web issue).
 */
public class WelvoRa {
	public WelvoRa(long lngMode, String strResourceDir) {
		throw new UnsupportedOperationException("web backend not available");
	}

	public void dispose() {
	}
}
