/*
 * Base for records flattened into one string and rebuilt from it. Subclasses write each field
 * followed by SEP in recordExport and read them back in the same order in recordImport, through
 * initTokenizer and the nextToken methods, which share a transient text and cursor. List fields
 * travel inside one field as ';'-joined text via the conv_ helpers.
 */
package net.welvora.mta.storage;

import de.norvania.util.IP_Network;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class StorageRecord implements Serializable {
  public abstract void init();
  public abstract void recordImport(String strRecord);
  public abstract String recordExport();

  protected static final char SEP = '\024'; //20 as a char
  private transient String strTokenizer=null;
  private transient int intCurrentToken=0;

  /**
   * Skips nulls and ends every entry with ';', so {"a", null, "b"} gives "a;b;".
   */
  public static final String conv_array2string(String[] str) {
   StringBuffer strb = new StringBuffer();
     for (int i=0;i<str.length;i++) {
        if (str[i]!=null) {
          strb.append(str[i]);strb.append(";");
        }
     }
   return strb.toString();
  }

  public static final String conv_networks2string(IP_Network[] ipNetworks) {
   StringBuffer strb = new StringBuffer();
  for (int i=0;i<ipNetworks.length;i++) {
    if (ipNetworks[i]!=null) {
      strb.append(ipNetworks[i].toString());strb.append(";");
    }
  }
  return strb.toString();
  }

  /**
   * Trims pieces and drops empty ones, so "a;;b;" gives {"a", "b"}.
   */
  public static final String[] conv_string2array(String strSource) {
    StringTokenizer strt = new StringTokenizer(strSource, ";");
    Vector v = new Vector();
    String s = null;
    while (strt.hasMoreTokens()) {
      s = strt.nextToken().trim();
      if (s.length() > 0) {
        v.addElement(s);
      }
  }
  String[] strReturn = new String[v.size()];
  v.copyInto(strReturn); /* put the vector into the array */
  return strReturn;
  }

  public static final IP_Network[] conv_string2networks(String strSource) {
    StringTokenizer strt = new StringTokenizer(strSource, ";");
    Vector v = new Vector();
    String s = null;
    while (strt.hasMoreTokens()) {
      s = strt.nextToken().trim();
      if (s.length() > 0) {v.addElement(new IP_Network(s));}
    }
    IP_Network[] ip = new IP_Network[v.size()];
    v.copyInto(ip); /* put the vector into the array */
    return ip;
  }

  protected void initTokenizer(String str) {strTokenizer=str;intCurrentToken=0;}
  /**
   * A final field counts only if a SEP follows it.
   */
  protected boolean hasMoreTokens() {
    int pp=strTokenizer.indexOf(SEP, intCurrentToken);
    if (pp>0) {return true;} else {return false;}
  }
  protected String nextToken() {
    int pp=strTokenizer.indexOf(SEP, intCurrentToken);
    // With no SEP left, pp is -1 and substring throws.
    String s=strTokenizer.substring(intCurrentToken, pp);
    intCurrentToken=pp+1;
    return s.trim();
  }

  /**
   * Any text but "true", in any case, reads as false.
   */
  protected boolean nextTokenBoolean() {return (Boolean.valueOf(
      nextToken())).booleanValue();}
  protected int nextTokenInteger() {return Integer.parseInt(nextToken());}
  protected long nextTokenLong() {return Long.parseLong(nextToken());}

}
