package net.welvora.mta.io;

import de.norvania.io.DummyInputStreamReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * A general-purpose reader that is able to read data line by line
 * which is a convenient way to support text-based protocols like SMTP
 * and POPP.
 * <p/>
 * The LineReader wraps around the incoming Stream, so its Buffered,
 * see.
 */
public class LineReader extends BufferedReader {

  // default is the same as BufreadedReader did
  private final static int BUFFERSIZE = 8192;
  /**
   * Counts characters, not bytes. readln() adds only the line length, so "HELO x" plus CR LF adds
   * 6.
   */
  private long lngCount = 0;
  private boolean blnDisposed = false;


  /**
   * inits the LineReader.
   *
   * @param is                the inputstream the line reader should use for input
   */
  public LineReader(InputStream is) {
    // Two buffer layers: the inner reader buffers 8192 chars and the outer one uses
    // BufferedReader's default size.
    super(new BufferedReader(
        new DummyInputStreamReader(is),
        BUFFERSIZE
        /*
         am besten ist es, wenn scho hier die stufe in der
         pufferung steigt damits einigermassen optimal geht
         */
        ));
  }


  /**
   * inits the LineReader with a LineReader source
   *
   * @param lr          another linereader here that holds a buffered source
   */
  public LineReader(LineReader lr) {
    // Reads go through lr, so they are counted in lr as well as here.
    super(lr);
  }


  /**
   * Closes the LineReader
   *
   * @throws IOException
   */
  public void close() throws IOException {
    // The flag is set before closing, so any later read fails with this class's message.
    blnDisposed = true;
    super.close();
  }


  /**
   * Returns the number of Bytes (not reviewed)
   *
   * @return    the bytes read/written
   */
  public long getBytes() {
    return lngCount;
  }


  /**
   * gets the character code of the char read.
   *
   * @catch   IOException
   * @see java.io.Reader
   */
  public int read() throws IOException {
    if (blnDisposed) throw new IOException("Linereader closed");
    int i = super.read();
    if (i != -1) lngCount++;
    return i;
  }


  /**
   * a multi level read that tries to read len chars into the buffer
   * starting at off ext.
   *
   * @param cbuf                  the buffer to feed
   * @param off                   the offset to start feeding
   * @param len                   the number of chars to read up to
   * @returns                     the chars read in to the buffer
   * @exception IOException
   */
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (blnDisposed) throw new IOException("Linereader closed");
    int i = super.read(cbuf, off, len);
    if (i != -1) lngCount += i;
    return i;
  }


  /**
   * Returns one line of text - blocks until *something*
   * is entered. Can also return null if EOS after entering a line.
   *
   * @return                        the line
   * @exception IOException         something breaks, or we are disposed
   */
  public String readln() throws IOException {
    if (blnDisposed) throw new IOException("Linereader closed");
    String s = super.readLine();
    // Null at end of stream leaves the count unchanged.
    if (s != null) lngCount += s.length();
    return s;
  }


  /**
   * resets the count if this is the intention
   */
  public void resetCount() {
    lngCount = 0;
  }

}
