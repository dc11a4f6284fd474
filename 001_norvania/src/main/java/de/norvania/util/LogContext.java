package de.norvania.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log shared by all threads.
 * Each message starts with a filter character ('#' info, '!' warning, '?' error, 'D' debug,
 * 'M' protocol, 'A' accounting, 'R' remote control). A line is written to the daily log file
 * if that character is in the file filter, and to the screen if it is in the screen filter.
 * Each line holds date, time, the name of the current thread and the message.
 */
public class LogContext {

	/** Number of recent lines kept for getLogBuffer(). */
	private static final int BUFFER_SIZE = 500;

	private boolean blnFile = false;       // Lines go to a log file
	private String strPath = "";           // Start of the log file name
	private String strPrefix = "";         // Comes after the path
	private String strSuffix = "";         // Comes after the date
	private String strYesterdayFile = "";  // Receives the previous day's file ("" = off)
	private int intLogfileKeep = 0;        // Number of old log files kept (0 = all)

	private SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
	private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
	private final SimpleDateFormat sdfFileDate = new SimpleDateFormat("yyyyMMdd");
	private String strFilterFile = "#!?DMAR";
	private String strFilterScreen = "#!?DMAR";
	private volatile long lngSlowDown = 0;  // Pause in each write in ms

	private Writer wrtFile = null;          // Open log file, null if none
	private String strCurrentFile = null;   // Name of the current log file
	private String strCurrentDay = null;    // Date part of the current log file name
	private boolean blnDisposed = false;

	private final String[] strBuffer = new String[BUFFER_SIZE]; // Ring of recent lines
	private int intBufferNext = 0;
	private int intBufferCount = 0;

	/**
	 * Creates a log that writes to the screen only.
	 */
	public LogContext() {
	}

	/**
	 * Creates a log that also writes to the daily file strPath + strPrefix + yyyyMMdd + strSuffix.
	 */
	public LogContext(String strPath, String strPrefix, String strSuffix) throws IOException {
		this.strPath = strPath == null ? "" : strPath;
		this.strPrefix = strPrefix == null ? "" : strPrefix;
		this.strSuffix = strSuffix == null ? "" : strSuffix;
		this.blnFile = true;
		openFile(sdfFileDate.format(new Date()));
	}

	/**
	 * Writes a message.
	 */
	public void write(String strLine) {
		slowDown();
		synchronized (this) {
			writeLine(strLine, new Date());
		}
	}

	/**
	 * Writes an exception as error with its stack trace.
	 */
	public void write(Throwable t) {
		slowDown();
		synchronized (this) {
			writeTrace(t, new Date());
		}
	}

	/**
	 * Writes a message followed by an exception with its stack trace.
	 */
	public void write(String strLine, Throwable t) {
		slowDown();
		synchronized (this) {
			Date dtNow = new Date();
			writeLine(strLine, dtNow);
			writeTrace(t, dtNow);
		}
	}

	public synchronized void setDateFormat(String strFormat) {
		try {
			sdfDate = new SimpleDateFormat(strFormat);
		} catch (RuntimeException e) {
			// An invalid pattern keeps the old format.
		}
	}

	public synchronized void setTimeFormat(String strFormat) {
		try {
			sdfTime = new SimpleDateFormat(strFormat);
		} catch (RuntimeException e) {
			// An invalid pattern keeps the old format.
		}
	}

	/**
	 * Sets the filter characters of lines written to the file.
	 */
	public synchronized void setFilter_File(String strFilter) {
		strFilterFile = strFilter == null ? "" : strFilter;
	}

	/**
	 * Sets the filter characters of lines written to the screen.
	 */
	public synchronized void setFilter_Screen(String strFilter) {
		strFilterScreen = strFilter == null ? "" : strFilter;
	}

	/**
	 * Sets the file that receives a copy of the previous day's log file when the day changes.
	 * "" turns it off.
	 */
	public synchronized void setYesterdayFile(String strFile) {
		strYesterdayFile = strFile == null ? "" : strFile;
	}

	/**
	 * Sets the number of old log files kept when the day changes; older ones are deleted.
	 * 0 keeps all.
	 */
	public synchronized void setLogfileKeep(int intKeep) {
		intLogfileKeep = intKeep;
	}

	/**
	 * Sets the pause in ms made by each write.
	 */
	public void setSlowDown(long lngMillis) {
		lngSlowDown = lngMillis;
	}

	public long getSlowDown() {
		return lngSlowDown;
	}

	/**
	 * Returns the recent lines written to the file filter, oldest first.
	 */
	public synchronized String[] getLogBuffer() {
		String[] strLines = new String[intBufferCount];
		int intStart = intBufferNext - intBufferCount + BUFFER_SIZE;
		for (int i = 0; i < intBufferCount; i++)
			strLines[i] = strBuffer[(intStart + i) % BUFFER_SIZE];
		return strLines;
	}

	/**
	 * Returns the name of the current log file, null if the log has no file.
	 */
	public synchronized String getCurrentLogFile() {
		return strCurrentFile;
	}

	/**
	 * Closes the log file. Later lines still go to the screen.
	 */
	public synchronized void dispose() {
		blnDisposed = true;
		closeFile();
	}

	/**
	 * Shows a line on the screen. Subclasses may show it elsewhere.
	 */
	protected void outputBuffer(StringBuffer strbLine) {
		System.out.println(strbLine);
	}

	/**
	 * Pauses for the slow-down time.
	 */
	private void slowDown() {
		long lngMillis = lngSlowDown;
		if (lngMillis <= 0)
			return;
		try {
			Thread.sleep(lngMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Writes one error line for each line of the stack trace.
	 */
	private void writeTrace(Throwable t, Date dtNow) {
		StringWriter sw = new StringWriter();
		if (t == null)
			sw.write("null");
		else
			t.printStackTrace(new PrintWriter(sw));
		String[] strLines = sw.toString().split("\r?\n");
		for (int i = 0; i < strLines.length; i++)
			writeLine("? " + strLines[i], dtNow);
	}

	/**
	 * Formats a line and sends it to file, buffer and screen as the filters allow.
	 * The caller holds the lock.
	 */
	private void writeLine(String strLine, Date dtNow) {
		if (strLine == null)
			strLine = "null";
		char chrFilter = strLine.length() == 0 ? ' ' : strLine.charAt(0);
		boolean blnToFile = strFilterFile.indexOf(chrFilter) >= 0;
		boolean blnToScreen = strFilterScreen.indexOf(chrFilter) >= 0;
		if (!blnToFile && !blnToScreen)
			return;

		StringBuffer strb = new StringBuffer();
		strb.append(sdfDate.format(dtNow)).append(' ');
		strb.append(sdfTime.format(dtNow)).append(' ');
		strb.append('[').append(Thread.currentThread().getName()).append("] ");
		strb.append(strLine);

		if (blnToFile) {
			strBuffer[intBufferNext] = strb.toString();
			intBufferNext = (intBufferNext + 1) % BUFFER_SIZE;
			if (intBufferCount < BUFFER_SIZE)
				intBufferCount++;
			if (blnFile && !blnDisposed) {
				checkDay(dtNow);
				if (wrtFile != null) {
					try {
						wrtFile.write(strb.toString());
						wrtFile.write(System.lineSeparator());
						wrtFile.flush();
					} catch (IOException e) {
						System.err.println("Cannot write logfile " + strCurrentFile + ": " + e);
					}
				}
			}
		}
		if (blnToScreen)
			outputBuffer(strb);
	}

	/**
	 * Changes to a new log file when the day has changed.
	 */
	private void checkDay(Date dtNow) {
		String strDay = sdfFileDate.format(dtNow);
		if (strDay.equals(strCurrentDay))
			return;
		String strOldFile = strCurrentFile;
		closeFile();

		if (strYesterdayFile.length() > 0 && strOldFile != null) {
			try {
				Files.copy(new File(strOldFile).toPath(), new File(strYesterdayFile).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.err.println("Cannot copy logfile to " + strYesterdayFile + ": " + e);
			}
		}

		try {
			openFile(strDay);
		} catch (IOException e) {
			// Lines go to the screen only until the next day.
			strCurrentDay = strDay;
			System.err.println("Cannot open logfile " + strCurrentFile + ": " + e);
		}
		deleteOldFiles();
	}

	/**
	 * Opens (appends to) the log file of the given day.
	 */
	private void openFile(String strDay) throws IOException {
		strCurrentDay = strDay;
		strCurrentFile = strPath + strPrefix + strDay + strSuffix;
		wrtFile = new BufferedWriter(new FileWriter(strCurrentFile, true));
	}

	private void closeFile() {
		HelperIO.close(wrtFile);
		wrtFile = null;
	}

	/**
	 * Deletes the old log files beyond the newest intLogfileKeep; the current file is not counted.
	 */
	private void deleteOldFiles() {
		if (intLogfileKeep <= 0)
			return;
		File flCurrent = new File(strCurrentFile).getAbsoluteFile();
		File flDir = flCurrent.getParentFile();
		String strName = flCurrent.getName();
		int intDatePos = strName.length() - strSuffix.length() - 8;
		if (flDir == null || intDatePos < 0)
			return;
		String strStart = strName.substring(0, intDatePos);
		String[] strFiles = flDir.list();
		if (strFiles == null)
			return;

		// Collects the names of the old log files; the date makes them sort by age.
		String[] strOld = new String[strFiles.length];
		int intOld = 0;
		for (int i = 0; i < strFiles.length; i++) {
			String strFile = strFiles[i];
			if (strFile.length() != strName.length() || strFile.equals(strName))
				continue;
			if (!strFile.startsWith(strStart) || !strFile.endsWith(strSuffix))
				continue;
			boolean blnDate = true;
			for (int j = intDatePos; j < intDatePos + 8; j++)
				blnDate = blnDate && Character.isDigit(strFile.charAt(j));
			if (blnDate)
				strOld[intOld++] = strFile;
		}
		Arrays.sort(strOld, 0, intOld);
		for (int i = 0; i < intOld - intLogfileKeep; i++)
			new File(flDir, strOld[i]).delete();
	}
}
