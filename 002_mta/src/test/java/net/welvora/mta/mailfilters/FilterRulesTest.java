package net.welvora.mta.mailfilters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import de.norvania.util.LogContext;
import net.welvora.mta.mailfilters.avscan.*;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.util.UserAlias;

/** Rules the MPA stage rests on: filter chain order, alias resolution, AV report parsing. */
class FilterRulesTest {
	static StringBuilder sbLog = new StringBuilder();

	/** Appends its tag to each header line; "A" aborts on the first line it analyzes. */
	static class Tag extends MailFilter {
		String strTag;
		Tag(String strTag) {this.strTag = strTag;}
		public void analyzeBody(String strLine) {}
		public void analyzeHeader(String strLine) {sbLog.append(strTag); if (strTag.equals("A")) doAbort();}
		public void analyzePost() {}
		public void dispose() {}
		public String processBody(String strLine) {return strLine;}
		public String processHeader(String strLine) {return strLine + strTag;}
		public String processNewHeaders(String strLine) {return strLine;}
		public String processPost(String strLine) {return strLine;}
	}

	@Test
	void chainRunsFiltersInRegistrationOrder() {
		MailFilterChain mfc = new MailFilterChain(new MailHeaderRecord(), new LogContext(), null, null);
		mfc.registerFilter(new Tag("A"));
		mfc.registerFilter(new Tag("B"));
		mfc.analyze("X-1: a");
		mfc.analyze("X-2: b");
		// A's abort stops analysis from the next line on
		assertEquals("AB", sbLog.toString());
		assertTrue(mfc.canAbort());
		// process ignores the abort and passes each line through all filters in order
		assertEquals("X-1: aAB", mfc.process("X-1: a"));
	}

	@Test
	void aliasResolution(@TempDir Path dir) throws Exception {
		Path inc = Files.writeString(dir.resolve("inc.txt"), "crew: carol@x.test\n");
		Path per = Files.writeString(dir.resolve("per.txt"), "dave@x.test\n# comment\neve@x.test\n");
		UserAlias ua = new UserAlias(new String[] {
				"team: alice@x.test, Bob@x.test", "team: crew", "all: team, frank@x.test",
				":include: " + inc, "list: :include:" + per, "a: b", "b: a"});
		assertArrayEquals(new String[] {"alice@x.test", "bob@x.test", "carol@x.test"}, ua.resolve("Team"));
		assertArrayEquals(new String[] {"alice@x.test", "bob@x.test", "carol@x.test", "frank@x.test"}, ua.resolve("all"));
		assertArrayEquals(new String[] {"dave@x.test", "eve@x.test"}, ua.resolve("list"));
		assertArrayEquals(new String[] {"nobody@x.test"}, ua.resolve("nobody@x.test"));
		// a circular alias ends at the depth limit without a target
		assertEquals(0, ua.resolve("a").length);
	}

	/** Each parser reads a hand-made report, copied into place by a stand-in scanner script. */
	@Test
	void avScannersParseTheirReports(@TempDir Path dir) throws Exception {
		File flScan = dir.resolve("avscan.eml").toFile();
		Files.writeString(dir.resolve("scan.sh"), "cp " + dir.resolve("in.txt") + " \"$2\"\n");
		String strExec = "sh " + dir.resolve("scan.sh");
		String p = flScan.getPath();
		String[][] reports = {
				{"ClamAV", "Scan started\n" + p + ": Eicar-Test-Signature FOUND\n", "Eicar-Test-Signature FOUND", "Scan started\n" + p + ": OK\n"},
				{"SophosAV", ">>> Virus 'EICAR' found in file " + p + "\n", "Virus 'EICAR'", "No viruses were discovered.\n"},
				{"KasperskyAV", "[12:00 A]" + p + "\tINFECTED\tEICAR-Test-File\n", p + ": EICAR-Test-File", "[12:00 A]" + p + "\tOK\n"},
				{"NormanAV", "*** Possible virus found\n*** avscan.eml : EICAR_Test_file\n\n", "EICAR_Test_file", "No viruses found.\n"},
				{"AntiVirAV", "ALERT: [Eicar-Test-Signature] --> " + p + " <<< Contains code\n", p + ": Eicar-Test-Signature", "0 alerts\n"}};
		for (String[] r : reports) {
			AVScanExec av = (AVScanExec) Class.forName("net.welvora.mta.mailfilters.avscan." + r[0])
					.getConstructor(LogContext.class, String.class, Integer.class).newInstance(new LogContext(), strExec, 10);
			Files.writeString(dir.resolve("in.txt"), r[1]);
			assertEquals(r[2], av.scan(flScan), r[0]);
			Files.writeString(dir.resolve("in.txt"), r[3]);
			assertNull(av.scan(flScan), r[0]);
		}
	}
}
