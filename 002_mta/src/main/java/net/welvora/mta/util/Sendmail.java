package net.welvora.mta.util;

import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Implements a sendmail-like technique to create WelvoRa::mta queue files from command-line arguments 'as expected'
 * by Unix old-style sendmail.
 *
 * If started with "-h" or "-?", a message is displayed to explain the command line flags themself.
 */
public class Sendmail {

	private Sendmail() {
	}

	/**
	 * Create an unique file name in the given location
	 */
	private static final File createQueueFile(String strDir) {
		File flExport = null;

		new File(strDir).mkdirs();

		// The loop makes at most 4 attempts (intRetries 4, 3, 2, 1). It ends with intRetries 0
		// only when every generated name already existed.
		int intRetries = 5;
		LockObject loWait = new LockObject();
		while (--intRetries > 0) {
			flExport = new File(strDir, TimeFactory.createUID() + ".sml");
			if (!flExport.exists())
				break;

			// Waits between 50 and just under 300 ms before the next name is generated.
			loWait.lo_wait((long) (Math.random() * 250 + 50));
		}
		loWait.dispose();

		// A successful break always leaves intRetries at 1 or more, so 0 here means every name
		// collided.
		if (intRetries == 0) {
			System.out.println("Cannot create queue file due to name collission");
			return null;
		}

		return flExport;
	}

	/**
	 * Entry point, prints the usage for "-h" or "-?".
	 */
	public static void main(String args[]) throws Throwable {

		System.out.println("Sendmail WelvoRa::MTA 2.80");
		if (args.length == 1 && (args[0].equals("-h") || args[0].equals("-?"))) {
			System.out.println("Usage:");
			System.out.println("-impDIR -t -fNAME recipient1 recipient2");
			System.out.println("-impDIR: Welvora import directory (eg -impD:\\ZEROTOASTER\\IMPORT\\");
			System.out.println("-t read messsage for sender and recipients (from, to, cc, bcc)");
			System.out.println("-fNAME sets the 'envelope from' user to 'NAME'");
			System.out.println("recipient1 recipient2: the recipients of this message");
			System.out.println("The message itself is read from STDIN, so 'SENDMAIL < mail.txt' will read from a file");
			return;
		}

		sendmail(args);
	}

	private static final void sendmail(String args[]) {
		// Command line arguments
		boolean blnARG_ReadFromFile = false;
		Vector vecARG_Receivers = new Vector();
		String strARG_ImpDir = "";
		String strARG_Sender = "";
		StringBuffer strbARG_Receivers = new StringBuffer();

		// Starts at -1 with pre-increment, so indexes 0 to args.length - 1 are visited.
		for (int i = -1; ++i < args.length;) {
			if (args[i].startsWith("-imp")) {
				// Accepts both "-impDIR" and "-imp DIR". If the value is missing and no argument
				// follows, the directory stays empty and is rejected below.
				strARG_ImpDir = args[i].substring(4).trim();
				if (strARG_ImpDir.length() == 0) {
					i++;
					if (i < args.length)
						strARG_ImpDir = args[i];
				}
				continue;
			}
			if (args[i].startsWith("-t")) {
				blnARG_ReadFromFile = true;
				continue;
			}
			// "-r" is handled exactly like "-f".
			if (args[i].startsWith("-f") || args[i].startsWith("-r")) {
				strARG_Sender = args[i].substring(2).trim();
				if (strARG_Sender.length() == 0) {
					i++;
					if (i < args.length)
						strARG_Sender = args[i];
				}
				continue;
			}
			// Any other flag is ignored.
			if (args[i].startsWith("-")) {
				continue;
			}
			// Recipients are joined with single spaces; the trailing space is trimmed when the
			// header is written.
			strbARG_Receivers.append(args[i]);
			strbARG_Receivers.append(" ");
		}
		if (strARG_ImpDir.length() == 0) {
			System.out.println("Missing -imp");
			return;
		}

		// Hauptprogramm
		File flExport = createQueueFile(strARG_ImpDir);
		if (flExport == null)
			return;

		PrintWriter pw = null;
		BufferedReader br = null;
		try {
			pw = new PrintWriter(new FileWriter(flExport));
			br = new BufferedReader(new java.io.InputStreamReader(System.in));

			// --> recipients from message header?
			if (blnARG_ReadFromFile) {
				// SND- header lines are written before the message body read from STDIN.
				pw.println("SND-ReadHeader: 1");
			}
			// --> Recipients from command line?
			if (strbARG_Receivers.length() > 0) {
				pw.println("SND-Recipients: " + strbARG_Receivers.toString().trim());
			}
			if (strARG_Sender.length() > 0) {
				pw.println("SND-Sender: " + strARG_Sender);
			}
			String strBuffer = "";
			while ((strBuffer = br.readLine()) != null) {
				pw.println(strBuffer);
			}
			// PrintWriter keeps write errors to itself (e.g. a full disk): a cut queue file is no mail.
			if (pw.checkError())
				throw new IOException("cannot write " + flExport.getPath());
		} catch (IOException ioe) {
			System.out.println("Error writing queuefile / reading STDIN: " + ioe.getMessage());
			Helper.close(pw);
			flExport.delete();
			return;
		} finally {
			Helper.close(pw);
			Helper.close(br);
		}

		// The writer is already closed here, so the length includes all written data. Length 0
		// means no header was written and STDIN was empty.
		if (flExport.length() == 0) {
			flExport.delete();
		} else {
			System.out.println("Stored " + flExport.getPath());
		}
		return;
	}
}
