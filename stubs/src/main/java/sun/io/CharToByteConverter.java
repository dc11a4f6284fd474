package sun.io;

import java.nio.charset.Charset;

/**
 * Stand-in for the JDK's sun.io.CharToByteConverter (removed in Java 8): only getDefault(),
 * whose toString() gives the name of the default charset.
 */
public class CharToByteConverter {
	public static CharToByteConverter getDefault() {
		return new CharToByteConverter();
	}

	public String toString() {
		return Charset.defaultCharset().name();
	}
}
