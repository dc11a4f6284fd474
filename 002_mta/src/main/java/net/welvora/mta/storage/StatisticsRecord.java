/*
 * Keeps the server's run counters: the start time, access and byte counts and peaks for POP3, SMTP
 * and FWD, and an MPA peak. recordExport writes only the persistent counters. The current time and
 * the memory figures are not exported, so after a recordImport they keep the values init gave
 * them. clone gives a snapshot of all fields.
 */
package net.welvora.mta.storage;

import de.norvania.util.TimeFactory;

/**
 * Counters of the server processes. Kept across a restart in stats.$$$ as one exported line.
 */
public class StatisticsRecord extends StorageRecord implements Cloneable {
  public long lngTimeStarted;
  public long lngTimeCurrent;
  public long lngMemory_total;
  public long lngMemory_free;
  public long lngPOP3_accesses;
  public long lngPOP3_bytes;
  public int intPOP3_peak;
  public long lngSMTP_accesses;
  public long lngSMTP_bytes;
  public int intSMTP_peak;
  public long lngFWD_accesses;
  public long lngFWD_bytes;
  public int intFWD_peak;
  public int intMPA_peak;

  public StatisticsRecord() {
    init();
  }

  public void init() {
    // The start time and the current time begin equal, both taken from TimeFactory at construction
    // or reset.
    lngTimeStarted = TimeFactory.getTime();
    lngTimeCurrent = lngTimeStarted;
    lngMemory_total = lngMemory_free = 0;
    lngPOP3_accesses = lngPOP3_bytes = lngSMTP_accesses = lngSMTP_bytes = lngFWD_accesses = lngFWD_bytes = 0;
    intPOP3_peak = intSMTP_peak = intFWD_peak = intMPA_peak = 0;
  }

  /**
   * Every field is a primitive, so the shallow copy from Object.clone shares nothing with this
   * record.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * The order is start time, then accesses, bytes and peak for POP3, SMTP and FWD, then the MPA
   * peak, eleven tokens in all; recordImport reads exactly this order.
   */
  public String recordExport() {
    StringBuffer strb = new StringBuffer();
    strb.append(lngTimeStarted).append(SEP);
    strb.append(lngPOP3_accesses).append(SEP).append(lngPOP3_bytes).append(SEP).append(intPOP3_peak).append(SEP);
    strb.append(lngSMTP_accesses).append(SEP).append(lngSMTP_bytes).append(SEP).append(intSMTP_peak).append(SEP);
    strb.append(lngFWD_accesses).append(SEP).append(lngFWD_bytes).append(SEP).append(intFWD_peak).append(SEP);
    strb.append(intMPA_peak).append(SEP);
    return strb.toString();
  }

  /**
   * A missing or broken line leaves the counters at zero.
   */
  public void recordImport(String strRecord) {
    // Resetting first means a null line gives fresh counters and a new start time, not the old
    // values.
    init();
    if (strRecord == null) {return;}
    try {
      // Tokens go into a scratch record and are copied only after all eleven parsed. A line that
      // fails halfway therefore leaves only init's values, never a mix of parsed and fresh fields.
      StatisticsRecord sr = new StatisticsRecord();
      sr.initTokenizer(strRecord);
      sr.lngTimeStarted = sr.nextTokenLong();
      sr.lngPOP3_accesses = sr.nextTokenLong();
      sr.lngPOP3_bytes = sr.nextTokenLong();
      sr.intPOP3_peak = sr.nextTokenInteger();
      sr.lngSMTP_accesses = sr.nextTokenLong();
      sr.lngSMTP_bytes = sr.nextTokenLong();
      sr.intSMTP_peak = sr.nextTokenInteger();
      sr.lngFWD_accesses = sr.nextTokenLong();
      sr.lngFWD_bytes = sr.nextTokenLong();
      sr.intFWD_peak = sr.nextTokenInteger();
      sr.intMPA_peak = sr.nextTokenInteger();
      // lngTimeCurrent and the memory fields are not restored here; they stay at init's values.
      lngTimeStarted = sr.lngTimeStarted;
      lngPOP3_accesses = sr.lngPOP3_accesses; lngPOP3_bytes = sr.lngPOP3_bytes; intPOP3_peak = sr.intPOP3_peak;
      lngSMTP_accesses = sr.lngSMTP_accesses; lngSMTP_bytes = sr.lngSMTP_bytes; intSMTP_peak = sr.intSMTP_peak;
      lngFWD_accesses = sr.lngFWD_accesses; lngFWD_bytes = sr.lngFWD_bytes; intFWD_peak = sr.intFWD_peak;
      intMPA_peak = sr.intMPA_peak;
    } catch (RuntimeException e) {
      // a bad line leaves the fresh counters
    }
  }
}
