package de.norvania.codecs;

/**
 * Encodes text for HTML pages.
 */
public class HTMLFormatCodec {

	public HTMLFormatCodec() {
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and " as entities, so the text can go into table cells, text areas
	 * and quoted attribute values. Null gives "".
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
				default:   strb.append(c);
			}
		}
		return strb.toString();
	}
}
