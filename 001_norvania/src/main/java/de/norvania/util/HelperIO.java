package de.norvania.util;

/**
 * Input/output functions.
 */
public class HelperIO {

	private HelperIO() {
	}

	/**
	 * Closes a stream, reader, writer, RandomAccessFile, socket, JDBC object or any other
	 * AutoCloseable quietly. Null or a successful close gives true. An object that is not
	 * AutoCloseable gives false, and an exception from close is swallowed and also gives false.
	 */
	public static final boolean close(Object o) {
		if (o == null) return true;
		try {
			if (o instanceof AutoCloseable) {
				((AutoCloseable)o).close();
				return true;
			}
			return false;
		}
		catch (Throwable ex) {
			return false;
		}
	}
}
