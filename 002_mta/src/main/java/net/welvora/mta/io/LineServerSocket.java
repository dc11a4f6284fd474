package net.welvora.mta.io;

import de.norvania.util.LockObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.welvora.mta.util.Helper;

/** A ServerSocket that garantees reading line by line */
public class LineServerSocket {

  private ServerSocket ssok = null;
  private volatile boolean blnDisposed = false;
  private LockObject objLock = new LockObject();


  public LineServerSocket(int port) throws IOException {
    ssok = new ServerSocket(port);
  }


  public LineServerSocket(int port, int backlog) throws IOException {
    ssok = new ServerSocket(port, backlog);
  }


  public LineServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
    ssok = new ServerSocket(port, backlog, bindAddr);
  }


  public LineSocket accept() throws IOException {
    // After close() no connections are handed out; callers get null instead.
    if (blnDisposed) return null;
    Socket s = null;
    try {
      s = ssok.accept();
    } catch (IOException ioe) {
      /*
       * a disposed server will raise exception on accept - and we will return nil
       */
      if (blnDisposed) {
        return null;
      }
      throw ioe;
    }
    if (blnDisposed) {
      // the wake-up connection from close(); let close() go on
      Helper.close(s);
      // close() may have stopped waiting already and dropped the lock.
      LockObject lo = objLock;
      if (lo != null) lo.lo_notify();
      return null;
    }
    return new LineSocket(s);
  }


  public void close() throws IOException {
    // Repeated calls, including the one from finalize(), do nothing after the first.
    if (blnDisposed) return;
    blnDisposed = true;

    /*
     * We first create a fake contact to ourself to unlock the
     * accept() in the thread. Then we wait for someone to
     * clean up what has needed to be cleaned there.
     * Due to popular implementations we will wait literally 2000
     * milliseconds.
     */
    String strAddress = getInetAddress().getHostAddress();
    // A wildcard bind address cannot be dialled, so the local host address is used, with loopback
    // as the fallback.
    if (strAddress.equals("0.0.0.0")) {
      try {
        strAddress = InetAddress.getLocalHost().getHostAddress();
      } catch (Throwable t) {
        strAddress = "127.0.0.1";
      }
    }
    try {
      // Connecting to ourselves unblocks a thread waiting in accept(); that side closes its end
      // of the connection, and this side closes the client socket.
      Helper.close(new Socket(strAddress, getLocalPort()));
    } catch (Throwable e) {
      // don't care, disposed anyway
    }
    // Waits at most 2000 for accept() to signal, then closes the listener whether or not it did.
    objLock.lo_wait(2000);
    objLock.dispose();
    objLock = null;
    Helper.close(ssok);
  }


  protected void finalize() throws Throwable {
    close();
  }


  /**
   * @return the address to which the socket is connected.
   */
  public InetAddress getInetAddress() {
    return ssok.getInetAddress();
  }


  /**
   * @return the port number on which this socket is listening.
   */
  public int getLocalPort() {
    return ssok.getLocalPort();
  }


  public String toString() {
    return new StringBuffer("LineServerSocket[addr=")
        .append(getInetAddress()).append(", localport=").append(getLocalPort()).append("]").toString();
  }

}
