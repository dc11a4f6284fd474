package net.welvora.mta.io;

import de.norvania.util.LogContext;

import java.io.IOException;
import java.util.Vector;

/**
 * The reader wraps around the input stream and it to the server.
 * It reads input line by line and detects the end of stream, including
 * a potential "." that SMTP uses to indicate the end of input.
 */
public class SMTPInputReader extends LineReader {

  private LogContext logContext = null;
  /**
   * Pre-built header lines are returned before any stream input. readln() removes them, which
   * empties the caller's vector.
   */
  private Vector vecHeader = null;
  private boolean blnDone = false;
  private boolean blnCanStore = true;
  private String strRejectMessage = "";

  /**
   * true once a non-empty header line was read
   */
  private boolean blnHadData = false;
  /**
   * header reader starts with yiu being in here
   */
  private boolean blnInHeader = false;


  /**
   * Builds the SMTPInputReader.
   *
   * @param lr        the line reader we take data from
   * @param vecHeader              a vector with well-known pre-inited strings for the header
   * @param logContext             the log to write read errors to
   */
  public SMTPInputReader(LineReader lr, Vector vecHeader, LogContext logContext) {
    super(lr);
    this.vecHeader = vecHeader;
    this.logContext = logContext;
    blnDone = false;
    blnHadData = false;
    blnCanStore = true;
    blnInHeader = true;
  }


  /**
   * canStore returns false if the message is bad and should be rejected
   */
  public boolean canStore() {
    return blnCanStore;
  }


  public String getRejectMessage() {
    return strRejectMessage;
  }


  /**
   * gets the character code of the char read.
   * Read is not allowed, it is explicitely killed now as
   * we simulate the readln of the ln reader and have no real data here
   *
   * @see     LineReader
   */
  public int read() {
    // Blocked so all input passes through readln() and its end and header checks.
    throw new IllegalAccessError();
  }


  /**
   * a multi level read that tries to read len chars into the buffer
   * starting at off ext.
   * <p/>
   * Read is not allowed, it is explicitely killed now as
   * we simulate the readln of the ln reader and have no real data here
   *
   * @param cbuf                  the buffer to feed
   * @param off                   the offset to start feeding
   * @param len                   the number of chars to read up to
   * @returns                     the chars read in to the buffer
   * @see LineReader
   */
  public int read(char[] cbuf, int off, int len) {
    throw new IllegalAccessError();
  }


  /**
   * Returns one line of text - blocks until *something*
   * is entered. Resturns "." as last string, and null if the
   * stream ends (weird error).
   * In addition it will really return the header first.
   *
   * @return                        the line
   * @exception IOException         something breaks, or we are disposed
   */
  public String readln() throws IOException {
    // Once done, every further call returns null.
    if (blnDone) return null;
    String strData = "";

    // first phase
    if (vecHeader.size() > 0) {
      strData = (String) vecHeader.elementAt(0);
      vecHeader.removeElementAt(0);
      return strData;
    }

    // second phase - fill header until end of empty data
    try {
      // Any failure rejects the message and ends reading; logContext must not be null at this
      // point.
      strData = super.readln();
    } catch (Throwable t) {
      strRejectMessage = new StringBuffer("Error reading your data (").append(t.getMessage()).append(")").toString();
      logContext.write(new StringBuffer("? ").append(strRejectMessage).toString(), t);
      blnCanStore = false;
      blnDone = true;
      return null;
    }
    if (strData == null) {
      strRejectMessage = "EOS before '.' reached";
      blnCanStore = false;
      blnDone = true;
      return null;
    }

    // Empty or whitespace-only lines before any header text do not count, so leading blank lines
    // cannot end the header.
    if (blnInHeader && (strData.trim().length() > 0)) blnHadData = true;

    // check for end of input and if we are in header while that happens
    if (blnHadData && strData.length() == 0) {
      blnInHeader = false;
    }
    // Example: "", "Subject: x", "", "body", "." ends with canStore true. "Subject: x", "." is
    // rejected, because no empty line followed the header.
    if (strData.length() == 1 && strData.charAt(0) == '.') {
      blnDone = true;
      if (blnInHeader) {
        strRejectMessage = "Your message doesn't contain a header, rejected";
        blnCanStore = false;
      }
    }
    return strData;
  }

}
