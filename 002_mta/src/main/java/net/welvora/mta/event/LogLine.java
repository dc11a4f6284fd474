package net.welvora.mta.event;

/** An event containing a single log line to dump to a remote Listeners
 */
public class LogLine implements MTAEvent {

  private String strLine = null;


  /**
   * The line is stored as given; null is kept and returned unchanged.
   */
  public LogLine(String strLine) {
    this.strLine = strLine;
  }


  /**
   * Gets the logLine attribute of the LogLine object
   *
   * @return    The logLine value
   */
  public String getLogLine() {
    return strLine;
  }

}
