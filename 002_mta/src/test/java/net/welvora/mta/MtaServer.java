package net.welvora.mta;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.stream.Stream;

import de.norvania.util.LogContext;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.RemoteStorageManager_Client;
import net.welvora.mta.storage.StorageRecord;
import net.welvora.mta.storage.UserRecord;

/**
 * Starts the server as the program does: WelvoRa in a copy of the run folder, as a child
 * process, on free loopback ports. Extra top-level settings replace those of zt_mta.ini.
 */
public class MtaServer implements AutoCloseable {
	public final Path dir;
	public final int intSMTP = freePort(), intPOP3 = freePort(), intRemote = freePort(), intWeb = freePort();
	public Process proc;
	private RemoteStorageManager_Client rsm;

	public MtaServer(String strTopLevel, String strSections) throws Exception {
		dir = Files.createTempDirectory("mta");
		try (Stream<Path> s = Files.list(Paths.get(System.getProperty("basedir", "."), "002_mta/run"))) {
			for (Path p : (Iterable<Path>) s::iterator) {
				copy(p, dir.resolve(p.getFileName()));
			}
		}
		String ini = Files.readString(dir.resolve("zt_mta.ini"))
				.replace("smtp_host=127.0.0.1:2525", "smtp_host=127.0.0.1:" + intSMTP)
				.replace("pop3_host=127.0.0.1:1110", "pop3_host=127.0.0.1:" + intPOP3)
				.replace("remote_host=127.0.0.1:4411", "remote_host=127.0.0.1:" + intRemote);
		// the first value of a key counts, so the extra top-level lines go first
		ini = strTopLevel + "\n" + ini + "\n" + strSections + "\n";
		Files.writeString(dir.resolve("zt_mta.ini"), ini);
		Path web = dir.resolve("webres/webserver.ini");
		if (Files.exists(web)) {
			Files.writeString(web, Files.readString(web).replaceAll("port=\\d+", "port=" + intWeb));
		}
	}

	private static void copy(Path src, Path dst) throws IOException {
		if (Files.isDirectory(src)) {
			Files.createDirectories(dst);
			try (Stream<Path> s = Files.list(src)) {
				for (Path p : (Iterable<Path>) s::iterator) {
					copy(p, dst.resolve(p.getFileName()));
				}
			}
		} else {
			Files.copy(src, dst);
		}
	}

	public static int freePort() {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts the server and waits for "# Started". */
	public MtaServer start() throws Exception {
		proc = process("net.welvora.mta.main.WelvoRa").start();
		waitFor("# Started", 60);
		return this;
	}

	public ProcessBuilder process(String strClass, String... args) {
		String[] cmd = new String[args.length + 4];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = strClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.txt").toFile()));
	}

	public String output() throws IOException {
		Path p = dir.resolve("out.txt");
		return Files.exists(p) ? Files.readString(p, StandardCharsets.ISO_8859_1) : "";
	}

	/** Waits until the server's output holds the text. */
	public void waitFor(String strText, int intSeconds) throws Exception {
		long end = System.currentTimeMillis() + intSeconds * 1000L;
		while (!output().contains(strText)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + strText + "' in output:\n" + output());
			}
			Thread.sleep(100);
		}
	}

	/** The storage manager of the running server, through its remote admin port. */
	public RemoteStorageManager_Client admin() {
		if (rsm == null) {
			rsm = client("admin", "secret");
		}
		return rsm;
	}

	/**
	 * A client logged on to the remote admin port. A storage manager reads zt_mta.ini from the
	 * working folder once, so the server's copy is lent there for the first one.
	 */
	public RemoteStorageManager_Client client(String strUser, String strPass) {
		Path ini = Paths.get("zt_mta.ini");
		try {
			boolean blnLent = !Files.exists(ini);
			if (blnLent) {
				Files.copy(dir.resolve("zt_mta.ini"), ini);
			}
			try {
				RemoteStorageManager_Client c = new RemoteStorageManager_Client();
				c.setLogContext(new LogContext());
				c.connectToServer("127.0.0.1:" + intRemote, strUser, strPass);
				return c;
			} finally {
				if (blnLent) {
					Files.delete(ini);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public DomainRecord domain(String strName) {
		DomainRecord dr = new DomainRecord();
		dr.setDomainName(strName);
		admin().domainWrite(dr);
		admin().commit();
		return dr;
	}

	public UserRecord user(String strName, String strPass) {
		UserRecord ur = new UserRecord();
		ur.setUserName(strName);
		ur.setPassWord(strPass);
		admin().userWrite(ur);
		admin().commit();
		return ur;
	}

	/** Writes a record as FileStorage keeps it, before the start (e.g. the mailbox of the start-up alert). */
	public void store(String strFolder, String strName, StorageRecord rec) throws IOException {
		Files.createDirectories(dir.resolve(strFolder));
		Files.writeString(dir.resolve(strFolder).resolve(strName), rec.recordExport(), StandardCharsets.ISO_8859_1);
	}

	/** A line dialogue with one of the server's ports. */
	public static class Dialog implements AutoCloseable {
		public final Socket sok;
		public final BufferedReader in;
		public final Writer out;

		public Dialog(int intPort) throws IOException {
			sok = new Socket("127.0.0.1", intPort);
			sok.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(sok.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new OutputStreamWriter(sok.getOutputStream(), StandardCharsets.ISO_8859_1);
		}

		/** Reads one reply, all lines of a multi-line reply joined by "\n". */
		public String reply() throws IOException {
			StringBuilder sb = new StringBuilder();
			String s;
			do {
				s = in.readLine();
				if (s == null) {
					break;
				}
				sb.append(sb.length() > 0 ? "\n" : "").append(s);
			} while (s.length() > 3 && s.charAt(3) == '-');
			return sb.toString();
		}

		public String cmd(String strLine) throws IOException {
			out.write(strLine + "\r\n");
			out.flush();
			return reply();
		}

		/** POP3 USER and PASS; the mailbox stays locked for a moment after the last session's QUIT. */
		public String login(String strUser, String strPass) throws Exception {
			for (int i = 0; ; i++) {
				cmd("USER " + strUser);
				String s = cmd("PASS " + strPass);
				if (!s.startsWith("-ERR You are already logged in") || i == 50) {
					return s;
				}
				Thread.sleep(200);
			}
		}

		/** Reads a POP3 multi-line answer up to the dot. */
		public String lines() throws IOException {
			StringBuilder sb = new StringBuilder();
			String s;
			while ((s = in.readLine()) != null && !s.equals(".")) {
				sb.append(s).append("\n");
			}
			return sb.toString();
		}

		public void close() throws IOException {
			sok.close();
		}
	}

	/** Sends one mail by SMTP and returns the reply to the end of DATA. */
	public String send(String strFrom, String strTo, String strMail) throws IOException {
		try (Dialog d = new Dialog(intSMTP)) {
			d.reply();
			d.cmd("HELO test");
			d.cmd("MAIL FROM:<" + strFrom + ">");
			String s = d.cmd("RCPT TO:<" + strTo + ">");
			if (!s.startsWith("250")) {
				return s;
			}
			d.cmd("DATA");
			s = d.cmd(strMail + "\r\n.");
			d.cmd("QUIT");
			return s;
		}
	}

	/** Fetches the mails of a mailbox by POP3, retrying until it holds intCount of them. */
	public String[] fetch(String strUser, String strPass, int intCount) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Dialog d = new Dialog(intPOP3)) {
				if (!d.reply().startsWith("+OK")) { // all instances busy
					Thread.sleep(300);
					continue;
				}
				d.login(strUser, strPass);
				int n = Integer.parseInt(d.cmd("STAT").split(" ")[1]);
				if (n >= intCount || System.currentTimeMillis() > end) {
					String[] mails = new String[n];
					for (int i = 0; i < n; i++) {
						d.cmd("RETR " + (i + 1));
						mails[i] = d.lines();
					}
					d.cmd("QUIT");
					return mails;
				}
				d.cmd("QUIT");
			}
			Thread.sleep(300);
		}
	}

	public void close() throws Exception {
		if (rsm != null) {
			try {
				rsm.dispose();
			} catch (Throwable t) {
			}
		}
		if (proc != null) {
			proc.destroy();
			proc.waitFor();
		}
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
