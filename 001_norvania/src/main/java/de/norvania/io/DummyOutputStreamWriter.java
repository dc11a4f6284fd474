package de.norvania.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A Writer that does no charset encoding: each char c is written as the byte (byte)c, so strings
 * are sent as they are.
 */
public class DummyOutputStreamWriter extends Writer {

	private OutputStream out;

	public DummyOutputStreamWriter(OutputStream out) {
		super(out);
		this.out = out;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || (off + len > cbuf.length))
			throw new IndexOutOfBoundsException();
		byte[] bytData = new byte[len];
		for (int i = 0; i < len; i++)
			bytData[i] = (byte)cbuf[off + i];
		out.write(bytData, 0, len);
	}

	/**
	 * Flushes the underlying stream.
	 */
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Closes the underlying stream.
	 */
	public void close() throws IOException {
		out.close();
	}
}
