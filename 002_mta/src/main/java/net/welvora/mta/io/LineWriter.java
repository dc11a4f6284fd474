package net.welvora.mta.io;

import de.norvania.io.DummyOutputStreamWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The linewriter is a BufferedWriter that can append a CR/LF to
 * the lines written. This is useful for text-based streams - as almost
 * all Internet and many Intranet Protocols are text-based these days.
 * <p/>
 * Strings are sent as they are - so you should I18n them in your
 * string as you wish.
 * <p/>
 * We have a fixed 8k buffer here as it seems to be an optimum in most
 * cases
 */
public class LineWriter extends BufferedWriter {

  private final static int BUFFERSIZE = 8192;
  /**
   * Always CR LF whatever the platform line separator is; newLine() is overridden to use it.
   */
  private final static String CRLF = "\r\n";
  /**
   * Counts characters handed in, not encoded bytes: println("250 OK") adds 6 plus 2 for CR LF.
   */
  private long lngCount = 0;
  private boolean blnDisposed = false;


  /**
   * builds a LineWriter.
   *
   * @param out                   the Stream to write to (mostly a file or a socket)
   */
  public LineWriter(OutputStream out) {
    super(new DummyOutputStreamWriter(out), BUFFERSIZE);
  }


  /**
   * inits the LineWriter.
   *
   * @param out      a linewriter to pass thru
   */
  public LineWriter(LineWriter out) {
    // Wrapping another LineWriter counts characters in both, because the outer buffer flushes into
    // the inner writer's write methods.
    super(out);
  }


  /**
   * closes the LineWriter.
   *
   * @catch   IOException
   * @see    java.io.Writer
   */
  public void close() throws IOException {
    // The flag is set first so writes after close fail with this class's message.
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
   * Writes a line separator
   *
   * @exception IOException          when something breaks
   */
  public void newLine() throws IOException {
    if (blnDisposed) throw new IOException("LineWriter closed");
    write(CRLF);
  }


  /**
   * Writes a line to the Stream and appends a Line Separator.
   * (this is CR/LF as the specs say it).
   * <p/>
   * Strings will be written as they are - they are not translated at all
   * and have to be presented as they are listed in the specs - if they are
   * written.
   *
   * @param str                    the string to write to the LineWriter
   * @exception IOException        when something breaks.
   */
  public void println(String str) throws IOException {
    if (blnDisposed) throw new IOException("LineWriter closed");
    // A null string is not accepted.
    write(str, 0, str.length());
    newLine();
  }


  /**
   * resets the count if this is the intention
   */
  public void resetCount() {
    lngCount = 0;
  }


  /**
   *
   * passthru to the Stream that does write the data. It itself
   * is buffered.
   * <p/>
   * Does *not* block
   *
   * @param c                  the char to put - part of the string to send
   * @exception IOException    when e.G. the Stream breaks.
   */
  public void write(int c) throws IOException {
    if (blnDisposed) throw new IOException("LineWriter closed");
    lngCount++;
    super.write(c);
  }


  /**
   * writes a part of a string
   *
   * @param str                    the string to write
   * @param off                    the offset to start at
   * @param len                    the number of chars to write
   * @exception IOException         when we encounter error or when disposed
   */
  public void write(String str, int off, int len) throws IOException {
    if (blnDisposed) throw new IOException("LineWriter closed");
    lngCount += len;
    super.write(str, off, len);
  }


  /**
   * writes the char array - no manipulation of any kind
   *
   * @param cbuf        the buffer to write to the stream
   * @param off         the offset to start at
   * @param len         the number of chars to write
   */
  public void write(char[] cbuf, int off, int len) throws IOException {
    if (blnDisposed) throw new IOException("LineWriter closed");
    lngCount += len;
    super.write(cbuf, off, len);
  }

}
