package de.norvania.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader that does no charset decoding: each byte b becomes the char (b &amp; 0xFF), so 8-bit
 * data passes through unchanged and one char stands for one byte.
 */
public class DummyInputStreamReader extends Reader {

	private InputStream in;
	private byte[] bytBuffer = new byte[0];

	public DummyInputStreamReader(InputStream in) {
		super(in);
		this.in = in;
	}

	/**
	 * Issues a single read on the stream and returns what arrived, so a socket dialogue does not
	 * block while waiting to fill cbuf.
	 * @return the number of chars read, or -1 at end of stream
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || (off + len > cbuf.length))
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return 0;
		synchronized (lock) {
			if (bytBuffer.length < len)
				bytBuffer = new byte[len];
			int intRead = in.read(bytBuffer, 0, len);
			for (int i = 0; i < intRead; i++)
				cbuf[off + i] = (char)(bytBuffer[i] & 0xFF);
			return intRead;
		}
	}

	/**
	 * True if the stream has bytes available without blocking.
	 */
	public boolean ready() throws IOException {
		return in.available() > 0;
	}

	public void close() throws IOException {
		in.close();
	}
}
