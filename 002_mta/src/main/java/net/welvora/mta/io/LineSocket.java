package net.welvora.mta.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import net.welvora.mta.util.Helper;

/**
 * The Linesocket wraps around a handful of ByteStraems but can ensure
 * Linebreaks. It is used by SMTP servers that use a Linebreak as
 * protocol determiner.
 */
public class LineSocket {

  private Socket sok = null;
  private LineWriter lwOut = null;
  private LineReader lrIn = null;
  private boolean blnDisposed = false;
  private InetAddress inaLocal = null;  // valid after close
  private InetAddress inaRemote = null;

  public LineSocket(Socket sok) throws IOException {
    // init outs and ins, incl bufs
    this.sok = sok;
    // Both addresses are taken at construction, so the getters still work after close() drops the
    // socket.
    inaLocal = sok.getLocalAddress();
    inaRemote = sok.getInetAddress();
    lrIn = new LineReader(sok.getInputStream());
    lwOut = new LineWriter(sok.getOutputStream());
  }


  /**
   * Closes the Socket. disposes all streams and buffers.
   */
  public void close() {
    if (blnDisposed) return;
    blnDisposed = true;
    // Flush first so buffered replies reach the peer, then close the writer, the reader and the
    // socket in that order.
    Helper.flush(lwOut);
    Helper.close(lwOut);
    Helper.close(lrIn);
    Helper.close(sok);
    // setSoTimeout and toString use sok and must not be called after close().
    sok = null;
  }


  /**
   * An Finalize cleans up / returns allocated ressources.
   */
  public void finalize() throws Throwable {
    if (!blnDisposed) close();
  }


  /**
   * Flushes the output - forces transversion of buffered output.
   */
  public void flush() throws IOException {
    lwOut.flush();
  }


  /**
   * Returns the number of bytes received.
   *
   * @return   total bytes rx
   */
  public long getBytesReceived() {
    // These are character counts, and readln() leaves out line terminators.
    return lrIn.getBytes();
  }


  /**
   * Returns the number of bytes transmitted.
   *
   * @return   total bytes tx
   */
  public long getBytesSent() {
    return lwOut.getBytes();
  }


  /**
   * Returns the sum of a transmission (both directions).
   *
   * @return   total rx + tx
   */
  public long getBytesTotal() {
    return getBytesReceived() + getBytesSent();
  }


  /**
   * @return   the remote end address
   */
  public InetAddress getInetAddress() {
    return inaRemote;
  }


  public LineReader getLineReader() throws IOException {
    return lrIn;
  }


  public LineWriter getLineWriter() throws IOException {
    return lwOut;
  }


  public InetAddress getLocalAddress() {
    return inaLocal;
  }


  public void println(String s) throws IOException {
    if (blnDisposed) throw new IOException("Socket disposed");
    lwOut.println(s);
  }


  /**
   * Reads a string from the socket.
   * Can block until an input is entered by the remote client.
   * On connection loss it may return null
   *
   * @return                            the string entered by the remote client
   * @exception IOException             IOException
   */
  public String readln() throws IOException {
    if (blnDisposed) throw new IOException("Socket disposed");
    return lrIn.readln();
  }


  /**
   * Clears both directions, so getBytesTotal() afterwards covers only later traffic.
   */
  public void resetCount() {
    lrIn.resetCount();
    lwOut.resetCount();
  }


  public void setSoTimeout(long lngMS) throws SocketException {
    // Narrowed to int, so values above Integer.MAX_VALUE milliseconds wrap. Zero means no timeout.
    sok.setSoTimeout((int) lngMS);
  }


  public String toString() {
    return new StringBuffer("LineSocket:")
        .append(sok.toString())
        .toString();
  }

}
