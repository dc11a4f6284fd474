/*
 * Runs one parser over a nested if/else template and a loop template, changing variables between
 * process calls. This shows that each call picks its branch and loop count from the values set at
 * that moment.
 */
package de.norvania.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Tests for TemplateParser: conditions and loops.
 */
public class TemplateParserTest {

	/**
	 * bounce wins first; otherwise an unset retry gives N; otherwise retry_times>0 chooses R with
	 * both numbers, else L.
	 */
	private static final String IF_TPL = "[%if bounce%]B[%else%][%if !retry%]N[%else%]"
		+ "[%if retry_times>0%]R[%retry_number%]/[%retry_times%][%else%]L[%endif%][%endif%][%endif%]";

	@Test
	public void testIfElseNesting() {
		TemplateParser tpl = new TemplateParser();
		tpl.setVar("bounce", true);
		assertEquals("B", tpl.process(IF_TPL));
		tpl.setVar("bounce", false);
		tpl.setVar("retry", false);
		assertEquals("N", tpl.process(IF_TPL));
		tpl.setVar("retry", true);
		assertEquals("L", tpl.process(IF_TPL)); // retry_times unset counts as 0
		tpl.setVar("retry_times", 5);
		tpl.setVar("retry_number", 2);
		assertEquals("R2/5", tpl.process(IF_TPL));

		Vector<String> vecUsers = new Vector<String>();
		String strSize = "[%if users.size()>0%]some[%else%]none[%endif%]";
		assertEquals("none", tpl.process(strSize)); // unset
		// The Vector is held by reference: adding an element afterwards turns "none" into "some"
		// without another setVar.
		tpl.setVar("users", vecUsers);
		assertEquals("none", tpl.process(strSize));
		vecUsers.add("a@x");
		assertEquals("some", tpl.process(strSize));
		assertEquals("a<b>c", tpl.process("a<[%unknown%]b>[%endif%]c")); // stray closing tag dropped
	}

	@Test
	public void testLoops() {
		TemplateParser tpl = new TemplateParser();
		// The body repeats once per element, with s bound to that element, so s.length() is the
		// length of each string.
		String strTpl = "[%loop s%]-> [%s%] ([%s.length()%])\n[%endloop%]end";
		tpl.setVar("s", new String[] { "mx1", "mx22" });
		assertEquals("-> mx1 (3)\n-> mx22 (4)\nend", tpl.process(strTpl));
		Vector<String> vecS = new Vector<String>();
		vecS.add("v");
		tpl.setVar("s", vecS);
		assertEquals("-> v (1)\nend", tpl.process(strTpl));
		// The cast picks the Vector overload of setVar for null; a null list runs the body zero
		// times.
		tpl.setVar("s", (Vector<String>) null);
		assertEquals("end", tpl.process(strTpl));
	}
}
