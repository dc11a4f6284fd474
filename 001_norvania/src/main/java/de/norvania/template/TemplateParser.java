package de.norvania.template;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple text template engine.
 * <p>
 * Syntax (tags are written as <code>[%...%]</code>, text between tags is copied literally):
 * <ul>
 * <li><code>[%name%]</code> is replaced by the value (String.valueOf; unset or null gives "").</li>
 * <li><code>[%name.method()%]</code> calls public no-argument methods on the value by reflection
 *     (chains like <code>a.b().c()</code> work too); a failing call gives null.</li>
 * <li><code>[%loop name%]...[%endloop%]</code> repeats the body for each element of an array or
 *     Collection (e.g. Vector); inside the body <code>name</code> is the current element.
 *     Null, unset or other values give zero iterations.</li>
 * <li><code>[%if cond%]...[%else%]...[%endif%]</code>, nestable. cond is <code>expr</code>,
 *     <code>!expr</code> or <code>expr OP literal</code> with OP one of
 *     <code>&gt;= &lt;= == != &gt; &lt;</code> (numeric compare; == and != compare the texts
 *     when a side is not numeric).</li>
 * </ul>
 * A value is true if it is Boolean.TRUE, a non-zero number, or any other non-null object that is
 * not empty (String, StringBuffer, array, Collection).
 * <br>
 * Stray closing tags (<code>else, endif, endloop</code> without an opening tag) are dropped;
 * an unclosed block runs to the end of the template; "[%" without "%]" is copied literally.
 * <p>
 * Values are stored and put out as they are set; the caller encodes what needs it.
 */
public class TemplateParser {

	private Map<String, Object> mapVars = new HashMap<String, Object>(); // variables set by setVar

	/**
	 * Creates a parser: values are stored as they are.
	 */
	public TemplateParser() {
	}

	/**
	 * Switch for a text codec; no codec is installed, so values stay as they are either way.
	 */
	public void setTextCodecEnabled(boolean blnEnabled) {
	}

	/**
	 * Sets a variable, stored as it is (Strings, numbers, arrays, Vectors, records).
	 * @param strName name of the variable
	 * @param objValue value; null is allowed and behaves like an unset variable
	 */
	public void setVar(String strName, Object objValue) {
		mapVars.put(strName, objValue);
	}

	public void setVar(String strName, boolean blnValue) {
		mapVars.put(strName, Boolean.valueOf(blnValue));
	}

	public void setVar(String strName, long lngValue) {
		mapVars.put(strName, Long.valueOf(lngValue));
	}

	public void setVar(String strName, double dblValue) {
		mapVars.put(strName, Double.valueOf(dblValue));
	}

	/**
	 * Expands the template with the variables set.
	 * @param strTemplate template text
	 * @return expanded text
	 */
	public String process(String strTemplate) {
		StringBuffer strbOut = new StringBuffer(strTemplate.length() + 256);
		int intPos = 0;
		while (intPos < strTemplate.length()) {
			intPos = expand(strTemplate, intPos, mapVars, strbOut);
			// stopped at a closing tag without opening tag: drop it
			if (intPos < strTemplate.length())
				intPos = strTemplate.indexOf("%]", intPos) + 2;
		}
		return strbOut.toString();
	}

	/**
	 * Expands the template from intPos until its end or a closing tag (else, endif, endloop)
	 * of the enclosing block.
	 * @param mapScope variables visible (loop elements included)
	 * @param strbOut output, null to skip the text
	 * @return position of the closing tag's "[%", or the template length
	 */
	private int expand(String strTpl, int intPos, Map<String, Object> mapScope, StringBuffer strbOut) {
		int intLen = strTpl.length();
		while (intPos < intLen) {
			int intStart = strTpl.indexOf("[%", intPos);
			int intEnd = (intStart < 0) ? -1 : strTpl.indexOf("%]", intStart + 2);
			if (intEnd < 0) { // no more tags: the rest is text
				if (strbOut != null)
					strbOut.append(strTpl, intPos, intLen);
				return intLen;
			}
			if (strbOut != null)
				strbOut.append(strTpl, intPos, intStart);
			String strTag = strTpl.substring(intStart + 2, intEnd).trim();
			intPos = intEnd + 2;

			if (strTag.equals("else") || strTag.equals("endif") || strTag.equals("endloop"))
				return intStart;

			if (strTag.startsWith("if ")) {
				boolean blnCond = (strbOut != null) && isTrue(strTag.substring(3).trim(), mapScope);
				intPos = expand(strTpl, intPos, mapScope, blnCond ? strbOut : null);
				if (getTag(strTpl, intPos).equals("else"))
					intPos = expand(strTpl, skipTag(strTpl, intPos), mapScope, blnCond ? null : strbOut);
				if (getTag(strTpl, intPos).equals("endif"))
					intPos = skipTag(strTpl, intPos);
			}
			else if (strTag.startsWith("loop ")) {
				String strName = strTag.substring(5).trim();
				Object[] objItems = (strbOut == null) ? new Object[0] : toArray(getValue(strName, mapScope));
				int intBody = intPos;
				intPos = expand(strTpl, intBody, mapScope, null); // find the end of the body
				for (int i = 0; i < objItems.length; i++) {
					Map<String, Object> mapLoop = new HashMap<String, Object>(mapScope);
					mapLoop.put(strName, objItems[i]);
					expand(strTpl, intBody, mapLoop, strbOut);
				}
				if (getTag(strTpl, intPos).equals("endloop"))
					intPos = skipTag(strTpl, intPos);
			}
			else if (strbOut != null) {
				Object objValue = getValue(strTag, mapScope);
				if (objValue != null)
					strbOut.append(objValue.toString());
			}
		}
		return intLen;
	}

	/**
	 * Returns the trimmed content of the tag starting at intPos, or "" if there is none.
	 */
	private static String getTag(String strTpl, int intPos) {
		if (!strTpl.startsWith("[%", intPos))
			return "";
		int intEnd = strTpl.indexOf("%]", intPos + 2);
		return (intEnd < 0) ? "" : strTpl.substring(intPos + 2, intEnd).trim();
	}

	/**
	 * Returns the position after the tag starting at intPos.
	 */
	private static int skipTag(String strTpl, int intPos) {
		return strTpl.indexOf("%]", intPos) + 2;
	}

	/**
	 * Evaluates a value expression: a name followed by optional ".method()" calls.
	 * @return value or null if unset or a call failed
	 */
	private static Object getValue(String strExpr, Map<String, Object> mapScope) {
		String[] strParts = strExpr.trim().split("\\.");
		Object objValue = mapScope.get(strParts[0].trim());
		for (int i = 1; i < strParts.length && objValue != null; i++) {
			String strMethod = strParts[i].trim();
			if (!strMethod.endsWith("()"))
				return null;
			try {
				Method mth = objValue.getClass().getMethod(strMethod.substring(0, strMethod.length() - 2).trim());
				objValue = mth.invoke(objValue);
			}
			catch (Exception e) {
				return null;
			}
		}
		return objValue;
	}

	/**
	 * Evaluates a condition: "expr", "!expr" or "expr OP literal".
	 */
	private static boolean isTrue(String strCond, Map<String, Object> mapScope) {
		if (strCond.startsWith("!"))
			return !isTrue(strCond.substring(1).trim(), mapScope);

		String[] strOps = { ">=", "<=", "==", "!=", ">", "<" };
		for (int i = 0; i < strOps.length; i++) {
			int intOp = strCond.indexOf(strOps[i]);
			if (intOp > 0) {
				Object objLeft = getValue(strCond.substring(0, intOp), mapScope);
				String strRight = strCond.substring(intOp + strOps[i].length()).trim();
				double dblLeft = toDouble(objLeft);
				double dblRight = toDouble(strRight);
				if (Double.isNaN(dblLeft) || Double.isNaN(dblRight)) { // text compare
					boolean blnEqual = (objLeft == null ? "" : objLeft.toString()).equals(strRight);
					return strOps[i].equals("==") ? blnEqual : (strOps[i].equals("!=") && !blnEqual);
				}
				switch (i) {
				case 0: return dblLeft >= dblRight;
				case 1: return dblLeft <= dblRight;
				case 2: return dblLeft == dblRight;
				case 3: return dblLeft != dblRight;
				case 4: return dblLeft > dblRight;
				default: return dblLeft < dblRight;
				}
			}
		}

		Object objValue = getValue(strCond, mapScope);
		if (objValue instanceof Boolean)
			return ((Boolean) objValue).booleanValue();
		if (objValue instanceof Number)
			return ((Number) objValue).doubleValue() != 0;
		if (objValue instanceof CharSequence)
			return ((CharSequence) objValue).length() > 0;
		if (objValue instanceof Collection || (objValue != null && objValue.getClass().isArray()))
			return toArray(objValue).length > 0;
		return objValue != null;
	}

	/**
	 * Converts a value to a number: Numbers directly, null as 0, text by parsing (NaN if not
	 * numeric).
	 */
	private static double toDouble(Object objValue) {
		if (objValue == null)
			return 0;
		if (objValue instanceof Number)
			return ((Number) objValue).doubleValue();
		try {
			return Double.parseDouble(objValue.toString().trim());
		}
		catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Returns the elements of an array or Collection; an empty array for anything else.
	 */
	private static Object[] toArray(Object objValue) {
		if (objValue instanceof Collection)
			return ((Collection<?>) objValue).toArray();
		if (objValue == null || !objValue.getClass().isArray())
			return new Object[0];
		Object[] objItems = new Object[Array.getLength(objValue)];
		for (int i = 0; i < objItems.length; i++)
			objItems[i] = Array.get(objValue, i);
		return objItems;
	}
}
