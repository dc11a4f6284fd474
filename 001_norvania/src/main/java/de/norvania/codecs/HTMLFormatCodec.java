package de.norvania.codecs;

/**
 * Encodes text for HTML pages.
 */
public class HTMLFormatCodec {

	public HTMLFormatCodec() {
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and " as entities and turns each "\n" into "&lt;br&gt;", so the
	 * text can go into table cells and quoted attribute values. Null gives "".
	 */
	public String encode(String str) {
		if (str == null)
			return "";
		StringBuffer strb = new StringBuffer(str.length() + 16);
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			switch (c) {
				case '&':  strb.append("&amp;");  break;
				case '<':  strb.append("&lt;");   break;
				case '>':  strb.append("&gt;");   break;
				case '"':  strb.append("&quot;"); break;
				case '\n': strb.append("<br>");   break;
				default:   strb.append(c);
			}
		}
		return strb.toString();
	}
}
