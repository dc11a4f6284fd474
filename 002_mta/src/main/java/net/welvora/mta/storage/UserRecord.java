/*
 * Holds one mail account's settings (password, forwarding, POP3 and SMTP IP restrictions,
 * privilege, quota and activity times) and keeps them within set ranges. Setters reject
 * out-of-range codes with IllegalArgumentException and lowercase address-like values before
 * limiting them. recordExport writes every field in a fixed order for recordImport to read back.
 * Fields at the end are read only if present, so a shorter record leaves them at their current
 * values.
 */
package net.welvora.mta.storage;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;

import java.io.Serializable;

import net.welvora.mta.util.Helper;

public class UserRecord extends StorageRecord implements Serializable {
  public static final int RESTRICT_IP_NONE=0;
  public static final int RESTRICT_IP_TO_DOMAIN_SETUP=1;
  public static final int RESTRICT_IP_TO_USER_SETUP=2;
  public static final int RESTRICT_IP_TO_DOMAIN_AND_USER_SETUP=3;

  public static final int SMTP_AFTER_POP3_NO=0;
  public static final int SMTP_AFTER_POP3_USE_DOMAIN_SETUP=1;
  public static final int SMTP_AFTER_POP3_YES=2;

  /**
   * Codes run from -1 to 5 with no constant for 2.
   */
  public static final int PRIVILEGE_NONE=-1;
  public static final int PRIVILEGE_USER=0;
  public static final int PRIVILEGE_POWERUSER=1;
  public static final int PRIVILEGE_DOMAINADMIN=3;
  public static final int PRIVILEGE_SYSTEMADMIN=4;
  public static final int PRIVILEGE_SUPERUSER=5;

  public static final int QUOTA_NONE=0;
  public static final int QUOTA_DOMAIN=1;
  public static final int QUOTA_INDIVIDUAL=2;

  private String strUserName = null; //fully-qualified. user@domain
  private String strPassWord = null;
  private String strRedirect = null;
  private String[] strCopy = null;
  private long lngPOP3_Time = -1;
  private String strPOP3_IP = null;

  private int intSMTP_after_POP3 = -1;
  private int intSessionTimeout = -1;

  private int intRestrictIP_SMTP = -1;
  private int intRestrictIP_POP3 = -1;
  private IP_Network[] ipNetwork = null;

  private boolean blnEnabled = false;
  private int intPrivilege = -1;
  private String strMemo = null;

  private int intQuota_Usage = QUOTA_DOMAIN;
  private int intQuota_Days = 0;
  private int intQuota_Mails = 0;
  private int intQuota_MB = 0;

  private long lngLastMailReceived = -1;

  private boolean blnAllowXREN = false;
  private boolean blnDUMMY1 = true;

  /**
   * Calls init, so every field starts from its default rather than from the field initializers.
   */
  public UserRecord() {
    super();
    init();
  }

  public boolean getAllowXREN() {return blnAllowXREN;}
  public String[] getCopy() {return strCopy;}
  /**
   * Derived from strUserName on each call, not stored or exported.
   */
  public String getDomainPart() {return HelperExtract.splitUserName_getDomain(strUserName);}
  public boolean getEnabled() {return blnEnabled;}
  public IP_Network[] getIP_Networks() {return ipNetwork;}
  public long getLastMailReceived() {return lngLastMailReceived;}
  public String getMemo() {return strMemo;}
  public String getPassWord() {return strPassWord;}
  public String getPOP3_IP() {return strPOP3_IP;}
  public long getPOP3_Time() {return lngPOP3_Time;}
  public int getPrivilege() {return intPrivilege;}
  public String getPrivilegeAsString() {return getPrivilegeString(intPrivilege);}
  /**
   * Maps a code to a label; any value without a case here, such as 2 or PRIVILEGE_NONE, gives
   * "Unknown".
   */
  public static final String getPrivilegeString(int i) {
    switch (i) {
      case PRIVILEGE_USER:return "User";
      case PRIVILEGE_POWERUSER:return "Poweruser";
      case PRIVILEGE_DOMAINADMIN:return "Domainadmin";
      case PRIVILEGE_SYSTEMADMIN: return "Systemadmin";
      case PRIVILEGE_SUPERUSER:return "Administrator";
      default:return "Unknown";
    }
  }
  public int getQuota_Days() {return intQuota_Days;}
  public int getQuota_Mails() {return intQuota_Mails;}
  public int getQuota_MB() {return intQuota_MB;}
  public int getQuota_Usage() {return intQuota_Usage;}
  public String getRedirect() {return strRedirect;}
  public int getRestrictIP_POP3() {return intRestrictIP_POP3;}
  public int getRestrictIP_SMTP() {return intRestrictIP_SMTP;}
  public int getSessionTimeout() {return intSessionTimeout;}
  public int getSMTP_after_POP3() {return intSMTP_after_POP3;}
  public String getUserName() {return strUserName;}

  /**
   * Resets every field to its default. recordImport does not call it, so importing onto a used
   * record keeps old values in any trailing fields the text lacks.
   */
  public void init() {
    strUserName = "";
    strPassWord = "";
    strRedirect = "";
    strCopy = new String[0];
    lngPOP3_Time = 0;
    strPOP3_IP = "";

    intSMTP_after_POP3 = SMTP_AFTER_POP3_USE_DOMAIN_SETUP;
    intSessionTimeout = 30;

    intRestrictIP_SMTP = RESTRICT_IP_TO_DOMAIN_SETUP;
    intRestrictIP_POP3 = RESTRICT_IP_TO_DOMAIN_SETUP;
    ipNetwork = new IP_Network[0];

    blnEnabled = true;
    intPrivilege = PRIVILEGE_USER;
    strMemo = "";

    intQuota_Usage = QUOTA_DOMAIN;
    intQuota_Days = 0;
    intQuota_Mails = 0;
    intQuota_MB = 0;

    lngLastMailReceived = 0;

    blnAllowXREN = false;
    blnDUMMY1 = true;
  }

  /**
   * Field order here must match recordImport. Every field, the last included, ends in SEP, since
   * hasMoreTokens only sees a field that is followed by one. All 21 fields are written, with
   * booleans as "true" or "false" and each of the two arrays folded into one field as a ';' list.
   */
  public String recordExport() {
    StringBuffer strb = new StringBuffer();
    strb.append(strUserName);strb.append(SEP);
    strb.append(strPassWord);strb.append(SEP);
    strb.append(strRedirect);strb.append(SEP);
    strb.append(conv_array2string(strCopy));strb.append(SEP);
    strb.append(lngPOP3_Time);strb.append(SEP);
    strb.append(strPOP3_IP);strb.append(SEP);
    strb.append(intSMTP_after_POP3);strb.append(SEP);
    strb.append(intSessionTimeout);strb.append(SEP);
    strb.append(intRestrictIP_SMTP);strb.append(SEP);
    strb.append(intRestrictIP_POP3);strb.append(SEP);
    strb.append(conv_networks2string(ipNetwork));strb.append(SEP);
    strb.append(blnEnabled);strb.append(SEP);
    strb.append(intPrivilege); strb.append(SEP);
    strb.append(strMemo);strb.append(SEP);
    strb.append(intQuota_Usage);strb.append(SEP);
    strb.append(intQuota_Days);strb.append(SEP);
    strb.append(intQuota_Mails);strb.append(SEP);
    strb.append(intQuota_MB);strb.append(SEP);
    strb.append(lngLastMailReceived);strb.append(SEP);
    strb.append(blnAllowXREN);strb.append(SEP);
    strb.append(blnDUMMY1);strb.append(SEP);
    return strb.toString();
  }

  /**
   * The first fourteen fields are required: a missing one makes nextToken throw, and a non-numeric
   * one makes the numeric readers throw NumberFormatException. Example: text ending after strMemo
   * skips all four guarded blocks, leaving quota, lngLastMailReceived and both flags unchanged.
   */
  public void recordImport(String strRecord) {
    initTokenizer(strRecord);
    strUserName = nextToken();
    strPassWord = nextToken();
    strRedirect = nextToken();
    strCopy = conv_string2array(nextToken());
    lngPOP3_Time = nextTokenLong();
    strPOP3_IP = nextToken();
    intSMTP_after_POP3 = nextTokenInteger();
    intSessionTimeout = nextTokenInteger();
    intRestrictIP_SMTP = nextTokenInteger();
    intRestrictIP_POP3 = nextTokenInteger();
    ipNetwork = conv_string2networks(nextToken());
    blnEnabled = nextTokenBoolean();
    intPrivilege = nextTokenInteger();
    strMemo = nextToken();

    // One check guards all four quota fields, so they must appear together or not at all; a record
    // that ends inside the group makes nextToken throw.
    if (hasMoreTokens()) { //new with QuotaUsage
      intQuota_Usage = nextTokenInteger();
      intQuota_Days = nextTokenInteger();
      intQuota_Mails = nextTokenInteger();
      intQuota_MB = nextTokenInteger();
    }
    if (hasMoreTokens()) { //new with lngLastMailReceived
      lngLastMailReceived = nextTokenLong();
    }
    if (hasMoreTokens()) { //new with AllowXREN
      blnAllowXREN = nextTokenBoolean();
    }
    if (hasMoreTokens()) { //new, dummy1
      blnDUMMY1 = nextTokenBoolean();
    }
  }

  public void setAllowXREN(boolean b) {blnAllowXREN = b;}

  /**
   * Copies into a new array, lowercasing each entry before Helper.limit. A null array or entry
   * throws NullPointerException, unlike conv_array2string, which skips nulls.
   */
  public void setCopy(String[] s) {

   strCopy = new String[s.length];
   for (int i=0; i<s.length;i++) {
     //force to lowercase
     strCopy[i] = Helper.limit(s[i].toLowerCase(), 129); //64+1+64
   }
  }

  public void setEnabled(boolean b) {
   blnEnabled = b;
  }

  /**
   * Keeps the caller's array itself, so later changes to it show here; a null array makes
   * recordExport throw.
   */
  public void setIP_Networks(IP_Network[] ip) {
   ipNetwork = ip;
  }

  public void setLastMailReceived(long l) {lngLastMailReceived = l;}

  public void setMemo(String str) {
    strMemo = Helper.limit(str, 512);
  }

  /**
   * The stored value, not the raw input, is what validatePassword compares against.
   */
  public void setPassWord(String s) {
    strPassWord = Helper.limit(s, 32);
  }

  public void setPOP3_IP(String str) {
   strPOP3_IP = str;
  }

  public void setPOP3_Time(long lng) {
   lngPOP3_Time = lng;
  }

  /**
   * Accepts 0 through 5, including 2, which has no constant; -1 and anything else throw.
   */
  public void setPrivilege(int i) {
    if ((i>=PRIVILEGE_USER) && (i<=PRIVILEGE_SUPERUSER)) {
      intPrivilege = i;
    } else {
      throw new IllegalArgumentException("Value "+i+" is out of range");
    }
  }

  public void setQuota_Days(int i) {intQuota_Days = i;}
  public void setQuota_Mails(int i) {intQuota_Mails = i;}
  public void setQuota_MB(int i) {intQuota_MB = i;}

  /**
   * Only the three QUOTA_ constants are accepted; any other value throws before the field changes.
   */
  public void setQuota_Usage(int i) {
    switch (i) {
      case (QUOTA_NONE): intQuota_Usage = QUOTA_NONE; break;
      case (QUOTA_DOMAIN):intQuota_Usage = QUOTA_DOMAIN; break;
      case (QUOTA_INDIVIDUAL):intQuota_Usage = QUOTA_INDIVIDUAL; break;
      default: throw new IllegalArgumentException("Illegal value for Quota" +
          "Usage");
    }
  }

  public void setRedirect(String s) {
    strRedirect = Helper.limit(s.toLowerCase(), 129); //64+1+64
  }

  /**
   * Accepts 0 to 3, the four RESTRICT_IP_ codes; the SMTP setter below keeps the same range.
   */
  public void setRestrictIP_POP3(int i) {
    if ((i>=RESTRICT_IP_NONE) && (i<=RESTRICT_IP_TO_DOMAIN_AND_USER_SETUP)) {
      intRestrictIP_POP3 = i;
    } else {
      throw new IllegalArgumentException("Value "+i+" is out of range");
    }
  }

  public void setRestrictIP_SMTP(int i) {
    if ((i>=RESTRICT_IP_NONE) && (i<=RESTRICT_IP_TO_DOMAIN_AND_USER_SETUP)) {
      intRestrictIP_SMTP = i;
    } else {
      throw new IllegalArgumentException("Value "+i+" is out of range");
    }
  }

  public void setSessionTimeout(int i) {
   intSessionTimeout = i;
  }

  /**
   * Accepts 0 to 2, so the -1 field initializer can never be set back through here.
   */
  public void setSMTP_after_POP3(int i) {
    if ((i>=SMTP_AFTER_POP3_NO) && (i<=SMTP_AFTER_POP3_YES)) {
      intSMTP_after_POP3 = i;
    } else {
      throw new IllegalArgumentException("Value "+i+" is out of range");
    }
  }

  /**
   * HelperValidate.validateRFC822_User signals a rejected name with null. The accepted result, not
   * the raw input, is lowercased and stored.
   */
  public void setUserName(String s) {
    String strTmp = HelperValidate.validateRFC822_User(s);
    if (strTmp==null) {
      throw new IllegalArgumentException(s + " isn't a valid domain name");
    } else {
    //force to lowercase
      this.strUserName = Helper.limit(strTmp.toLowerCase(), 129);
    }
  }

  /**
   * Returns the user name, which is empty after init until setUserName or recordImport fills it.
   */
  public String toString() {
   return getUserName();
  }

  /**
   * Exact, case-sensitive match against the stored password; a null argument returns false.
   */
  public boolean validatePassword(String strVerify) {
   return strPassWord.equals(strVerify);
  }
}
