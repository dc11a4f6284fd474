/*
 * Four independent JUnit cases check how IniManager, LogContext and LockObject behave, each using
 * its own temporary folder for files. The ini cases either parse a written file or collect
 * asked-for defaults on a missing file, save them and read them back. The log case swaps the
 * screen output for a list and checks both filters. The lock case times waits before and after a
 * notify.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of IniManager, LogContext and LockObject.
 */
class UtilRulesTest {

	/**
	 * JUnit injects a fresh folder for each test method and deletes it afterwards.
	 */
	@TempDir
	Path tmpDir;

	@Test
	void iniReadsSectionsAndRepeatedKeys() throws Exception {
		File fl = tmpDir.resolve("a.ini").toFile();
		// The text mixes ";" and "#" comment lines, a blank line, spaces around "=" and after
		// values, a value that itself holds "=", a key repeated in one section, and "name" both
		// before any section and inside [USER_ALIAS].
		Files.writeString(fl.toPath(), "; comment\nname = top level \nretry=2, 10,100\n\n"
				+ "[USER_ALIAS]\n# comment\nalias=postmaster: admin@host\nalias = a=b\nname=inner\n");
		IniManager im = new IniManager(fl.getPath());
		assertTrue(im.hasLoaded());
		// Keys before the first section are read with the empty section name, and the trailing
		// space of "top level " must be trimmed.
		assertEquals("top level", im.getPropertyString("", "name", "x"));
		assertEquals("inner", im.getPropertyString("USER_ALIAS", "name", "x"));
		// A repeated key keeps every value in file order, and "alias = a=b" shows that only the
		// first "=" splits key from value.
		assertArrayEquals(new String[] { "postmaster: admin@host", "a=b" },
				im.getPropertiesString("USER_ALIAS", "alias"));
		// A missing section yields an empty array rather than null, while a missing single key
		// without default yields null.
		assertEquals(0, im.getPropertiesString("RBL", "blacklist").length);
		assertNull(im.getPropertyString("", "remote_admin_user"));
		// Spaces after the commas of "2, 10,100" must not break the int parse.
		assertArrayEquals(new int[] { 2, 10, 100 }, im.getPropertyIntAsArray("", "retry", new int[] { 1 }));
		assertFalse(im.isModified());
	}

	@Test
	void iniSavesAskedDefaults() throws Exception {
		File fl = tmpDir.resolve("new.ini").toFile();
		IniManager im = new IniManager(fl.getPath());
		// The file does not exist yet, so every getter below returns the asked default and records
		// it.
		assertFalse(im.hasLoaded());
		assertEquals(5, im.getPropertyInt("AVSCAN", "wait", 5));
		assertEquals("*:25", im.getPropertyString("", "smtp_host", "*:25"));
		assertTrue(im.getPropertyBoolean("", "keep_stats", true));
		// The result is ignored; the call only records the default so save writes it.
		im.getPropertyIntAsArray("", "retry", new int[] { 2, 10 });
		im.save();
		assertFalse(im.isModified());

		String strText = Files.readString(fl.toPath());
		// Top-level keys are written before the first section header.
		assertTrue(strText.indexOf("smtp_host=*:25") < strText.indexOf("[AVSCAN]"));
		IniManager im2 = new IniManager(fl.getPath());
		assertTrue(im2.hasLoaded());
		assertEquals("5", im2.getPropertyString("AVSCAN", "wait"));
		assertEquals("true", im2.getPropertyString("", "keep_stats"));
		// An int array default is stored comma-joined without spaces.
		assertEquals("2,10", im2.getPropertyString("", "retry"));
		assertNull(im2.getPropertyString("", "wait"));
	}

	@Test
	void logWritesOnlyLinesInFilter() throws Exception {
		List<String> lstScreen = new ArrayList<String>();
		// Overriding outputBuffer sends screen lines to the list instead of the console.
		LogContext log = new LogContext() {
			protected void outputBuffer(StringBuffer strb) {
				lstScreen.add(strb.toString());
			}
		};
		log.setFilter_Screen("#?");
		log.setFilter_File("#");
		log.write("D debug line");
		log.write("# info line");
		log.write("? error line");
		// The screen filter "#?" passes lines whose first character is "#" or "?", so two of the
		// three lines reach the list and the "D" line is dropped.
		assertEquals(2, lstScreen.size());
		assertTrue(lstScreen.get(0).endsWith("# info line"));
		assertEquals(1, log.getLogBuffer().length);
		log.dispose();
		// Writing after dispose must not throw.
		log.write("# after dispose");

		File flLog = new File(tmpDir.toFile(), "x");
		LogContext logFile = new LogContext(flLog.getPath() + "_", "mta_", ".log");
		logFile.setFilter_File("#");
		logFile.setFilter_Screen("");
		logFile.write("# kept");
		logFile.write("D dropped");
		// The file is read before dispose, through the name LogContext built from the prefix,
		// "mta_" and ".log".
		String strText = Files.readString(Path.of(logFile.getCurrentLogFile()));
		logFile.dispose();
		assertTrue(strText.contains("# kept"));
		assertFalse(strText.contains("dropped"));
	}

	@Test
	void lockRemembersEarlyNotify() {
		LockObject lo = new LockObject();
		// A notify before any wait is remembered, so the next wait returns at once instead of
		// after 5000 ms.
		lo.lo_notify();
		long lngStart = System.currentTimeMillis();
		lo.lo_wait(5000);
		assertTrue(System.currentTimeMillis() - lngStart < 2000);
		lngStart = System.currentTimeMillis();
		// The remembered notify is used up, so this wait runs its full 100 ms; 90 leaves room for
		// timer slack.
		lo.lo_wait(100);
		assertTrue(System.currentTimeMillis() - lngStart >= 90);
		lo.dispose();
		// After dispose an untimed wait must return rather than block the test.
		lo.lo_wait();
	}
}
