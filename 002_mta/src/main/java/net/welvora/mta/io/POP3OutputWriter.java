package net.welvora.mta.io;

import java.io.IOException;

/**
 *  The POP3OutputWriter may only be used in reply to a received source.
 *  <p/>
 *  Please check the fact that TOP is *allowed* for RETR while POP3 says that
 *  RETR always has a full outpur and TOP means *another command*.
 */
public class POP3OutputWriter extends LineWriter {

  /**
   * -1 turns the limit off; any other value is the number of lines allowed from the first empty
   * line on.
   */
  private int intTOP = -1;
  private boolean blnInBody = false;
  private int intLineCount = 0;
  private boolean blnHasDone = false;


  public POP3OutputWriter(LineWriter lw) {
    this(lw, -1);
  }


  /**
   * inits the POP3OutputWriter
   *
   * @param lw       a linewriter to pass thru
   * @param intTOP   the number of lines to display if TOP should be used. -1 for all
   */
  public POP3OutputWriter(LineWriter lw, int intTOP) {
    super(lw);
    this.intTOP = intTOP;
    blnInBody = false;
    intLineCount = 0;
    blnHasDone = false;
  }


  /**
   * finished returns true if this has processed enough data.
   *
   * @ return  true if POP Data transmission is finished
   */
  public boolean isFinished() {
    return blnHasDone;
  }


  /**
   * Doesn't write if it is beyond TOP or DONE
   */
  public void println(String strData) throws IOException {
    if (blnHasDone) return;
    // The first empty line starts the body and itself counts as line 1, and the writer stays in
    // body mode after it.
    if (strData.length() == 0) blnInBody = true;
    if (blnInBody) intLineCount++;
    // With intTOP 2, the blank line is 1 and the body lines are 2 and 3. Line 3 exceeds the limit
    // but is still written (unless it is the mail's own "."), then "." ends the output and every
    // later call is ignored.
    if ((intTOP != -1) && (intLineCount > intTOP)) {
      blnHasDone = true;
      if (!strData.equals(".")) super.println(strData);
      super.println(".");
      super.flush();
    } else {
      super.println(strData);
      if (strData.length() == 1 && strData.charAt(0) == '.') {
        super.flush();
      }
    }
  }


  /**
   * Illegal - we need to be able to stop when enough data is sent
   */
  public void write(char[] cbuf, int off, int len)
      throws IOException {
    // Raw char writes would bypass the line counting and the limit in println.
    throw new IllegalAccessError();
  }

}
