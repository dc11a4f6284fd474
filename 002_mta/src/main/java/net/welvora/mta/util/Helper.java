/*
 * Static helpers for a mail server: they parse SMTP command lines and addresses, resolve a domain
 * to an ordered list of HostIP delivery targets through dnsjava MX and A lookups, and expand or
 * rewrite recipients through group files and the StorageManager's alias domains and redirects.
 * They also compute HMAC-MD5 and handle small formatting, sorting, closing and flushing chores.
 * Several methods report trouble through writeLog instead of throwing. Both writeLog overloads
 * append to one err.dmp file in the working directory under a shared lock. The class cannot be
 * instantiated and every member is static.
 */
package net.welvora.mta.util;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperIO;
import de.norvania.util.HelperValidate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.mta.config.Constants;
import net.welvora.mta.io.LineServerSocket;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.UserRecord;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xbill.DNS.dns;

public class Helper 
	implements Constants  
{
	//Private Constants
	private final static int CASEDIFF = ('a'-'A');

	//Private Constructors
	private Helper() {
	}

	
	//Public Methods
	public static final String buildID(int intNb, int intMaxNb) {
		// Builds a label whose counter is left-padded with '0' to the digit count of the maximum,
		// so buildID(7, 120) gives "[007/120]". If the counter has more digits than the maximum,
		// only its leading digits fit, so buildID(1234, 99) gives "[12/99]".
		byte fillChar = (byte)'0';

		String strLeft = String.valueOf(intNb);
		String strRight = String.valueOf(intMaxNb);

		//Calculate length
			int length = strRight.length();

		//Copy string
			int copyLen = strLeft.length();
			if (copyLen > length) copyLen = length;
			byte[] buffer = new byte[length];
			int i;
			for (i=0; i < (length-copyLen); i++) buffer[i] = fillChar;
			// Digits are written right-aligned after the fill bytes; casting each char to a byte
			// works because decimal digits and '-' are single-byte ASCII.
			for (i=0; i < copyLen; i++) buffer[i+length-copyLen] = (byte)strLeft.charAt(i);

		return new StringBuffer("[").append(new String(buffer)).append("/").append(strRight).append("]").toString();
	}

	/**
	* Checks whether a string matches another string while the second one
	* might contain wildcards.<br>
	* Example: "Hello Dave D*7" matches "Hello * D*".<br>
	* @param String str String to test
	* @param String strTemplate String that might contain special characters
	* @return boolean True if strings matches
	*/
	public static final boolean checkString(String str, String strTemplate) {
		//Test 1: No wildcards?
		 //lowercase
		 str = str.toLowerCase();
		 // Both sides are lowercased first, so matching ignores case.
		 strTemplate = strTemplate.toLowerCase();
		
		 //Search for wildcard
		 int wildPos;
		 if ((wildPos = strTemplate.indexOf('*')) == -1)   //No wildcard found, test by equality
		   return str.equals(strTemplate);
		
		//Test2: Search for the strings in the template
		 int intCurrPos_Template = 0;
		 int intLength_Template = strTemplate.length();
		 int intCurrPos_Target = 0;
		 int intLength_Target = str.length();
		
		 boolean blnWildcardMode = false;
		 
		 String strTemplatePart;
		 int pos;
		 // The template is consumed as alternating runs of '*' and literal parts, and a part
		 // preceded by a wildcard may occur anywhere at or after the current target position.
		 // Trace for "hello dave d*7" against "hello * d*": "hello " moves the target to 6, " d"
		 // is searched from 6 and found at 10 so the target moves to 12, and the trailing '*' ends
		 // the loop in wildcard mode, giving true.
		 while (intCurrPos_Template < intLength_Template)  {
		  //Skip wildcards
		 	if (strTemplate.charAt(intCurrPos_Template) == '*') {
		 	 // Consecutive stars collapse into one wildcard mode.
		 	 blnWildcardMode = true;
		 	 intCurrPos_Template++;
		 	 continue;
		  }
		  
		 	//Get next wildcard
		 	if ((wildPos = strTemplate.indexOf('*', intCurrPos_Template)) == -1) wildPos = intLength_Template;
		 	strTemplatePart = strTemplate.substring(intCurrPos_Template, wildPos);
		 	intCurrPos_Template = wildPos;
		 	
		 	if (blnWildcardMode) {  //Wildcardmodus, template will be searched without using it's length (only in receiver string!): The later might have any length
		 	  //Search template
		 	  if ((pos = str.indexOf(strTemplatePart, intCurrPos_Target)) == -1) return false; //Not found -> False
		 	  intCurrPos_Target = pos + strTemplatePart.length();
		 	}
    else {
		 	  //match strings
		 	  if (!str.regionMatches(false, 0, strTemplatePart, 0, strTemplatePart.length())) return false;
		 	  intCurrPos_Target = intCurrPos_Target + strTemplatePart.length();
		 	}
		 	
		 	blnWildcardMode = false;
		 }
		
		 // A trailing '*' accepts any remaining characters; otherwise the consumed length must
		 // equal the whole string.
		 if (blnWildcardMode) return true;
		 
		//At the end there is no wildcard: Length has to be equal
		return intCurrPos_Target == intLength_Target;
	}
	/**
	 * LineSocket and LineServerSocket are closed directly, and any exception from them yields
	 * false. Other non-null objects must be AutoCloseable or are logged and rejected. Everything
	 * else, including null, goes to HelperIO.close.
	 */
	public static final boolean close(Object o) {
		 try { 
		  if (o instanceof LineSocket) {
		   ((LineSocket)o).close(); 
		   return true;
		  }
		  if (o instanceof LineServerSocket) {
		  				((LineServerSocket)o).close(); 
		  				return true;
		  }
		 }
		 catch (Throwable ex) {
		 	return false;
		 }
		 if ((o != null) && !(o instanceof AutoCloseable)) {
		 	writeLog(new StringBuffer("Unknown close object: ").append(o).toString());
		 	return false;
		 }
		 return HelperIO.close(o);
	}
	public static final void flush(Object o) {
		 // OutputStream, Writer and LineSocket are flushed and other types are only logged; every
		 // exception is swallowed, so callers get no signal of a failed flush.
		 if (o == null) return;
		 try {
		  if (o instanceof OutputStream) { 
		  				((OutputStream)o).flush();
		  				return;
		  }
    if (o instanceof Writer) {
     ((Writer)o).flush();
     return;
    }
    if (o instanceof LineSocket) {
     ((LineSocket)o).flush();
     return;
    }
 
    writeLog(new StringBuffer("Unknown flush object: ").append(o).toString());
		 } catch (Throwable ex) { }
	}
	public static final String formatDate(long lngTime) {
			// Non-positive times yield an empty string instead of a 1970 date; the formats follow
			// the JVM default locale, as do the other two variants.
			if (lngTime <= 0L) return "";
			DateFormat df = DateFormat.getDateInstance();
			return df.format(new Date(lngTime));
	}
	public static final String formatDateTime(long lngTime) {
			if (lngTime <= 0L) return "";
			DateFormat df = DateFormat.getDateTimeInstance();
			return df.format(new Date(lngTime));
	}
	public static final String formatMemoryString(long lngSize) {
			return HelperFormat.formatMemoryString(lngSize);
	}
	public static final String formatTime(long lngTime) {
			if (lngTime <= 0L) return "";
			DateFormat df = DateFormat.getTimeInstance();
			return df.format(new Date(lngTime));
	}
	public static final String getArg(String str) {
			//Find first space -> get everything after it
			int pp = str.indexOf(" ");
			if (pp == -1) return null;//null of no parameter
			return str.substring(pp+1).trim();
	}
	public static final String getCmd(String str) {
			//Find first space -> get everything before it
			int pp = str.indexOf(" ");
			if (pp == -1) return str.trim();
			// A leading space makes the command empty, so " HELO x" yields "".
			return str.substring(0,pp).trim();
	}
	public static final HostIP[] getMXHosts(String strDomain, boolean blnFastQuery) 
		throws Throwable {
			
			if (strDomain.startsWith("[") && strDomain.endsWith("]")) {
				//We have an IP between the brackets
				String strIP = strDomain.substring(1);
				strIP = strIP.substring(0,strIP.length()-1);
				HostIP hip = new HostIP();
				hip.strHost = strIP; hip.strIP = strIP;
				return new HostIP[] { hip };
			}
				
			//Query the DNS Server
			 Record[] records = null;
			 // MX is tried first and A is the fallback. Without blnFastQuery an empty answer is
			 // retried up to five times with a 750 ms pause, so the caller can block for several
			 // seconds.
			 for (int i=0; i<5; i++) {
			  records = dns.getRecords(strDomain, Type.MX);//MX
    if (records == null)
     records = dns.getRecords(strDomain, Type.A);//A
			 	
			 	if ((records != null) || (blnFastQuery)) break;
			 	Thread.sleep(750);
			 }
  	// null, not an empty array, means neither MX nor A records were found.
  	if (records == null) return null;

		 if (records[0] instanceof MXRecord && records.length > 0) {
		  //Bubblesort the records
		  boolean blnNotSorted;
		  // Bubble sort by ascending MX priority that swaps only on strictly greater priority, so
		  // equal priorities keep DNS order; A fallbacks stay unsorted.
		  do {
		 	  blnNotSorted = false;
		   for (int j = 0; j < (records.length-1); j++) {
		  	 MXRecord rec1 = (MXRecord)records[j];
		  	 MXRecord rec2 = (MXRecord)records[j + 1];
		 	  if (rec1.getPriority() > rec2.getPriority()) {
		 	  	records[j] = rec2;
		 	  	records[j + 1] = rec1;
		 	  	blnNotSorted = true;
		 	  }
		 	 }
		 	} while (blnNotSorted);
		 } 

		 //Now get all IP Adresses
			//First: Create a list of all Hosts
		  String[] strMX_Hosts = new String[records.length];
		  int i;
		  for (i = 0; i < records.length; i++) {
		   String strTmp;
     // MX records contribute their target and A fallbacks their owner name; the trailing root dot
     // is removed so later lookups and HostIP equality use plain names.
     if (records[i] instanceof MXRecord)
         strTmp = ((MXRecord)records[i]).getTarget().toString();
     else
     	strTmp = ((ARecord)records[i]).getName().toString();
      if (strTmp.endsWith("."))
       strTmp = strTmp.substring(0, strTmp.length()-1);
		   strMX_Hosts[i] = strTmp;
		  }
	
		  Vector vecHosts = new Vector(strMX_Hosts.length);
		  for (i = 0; i < strMX_Hosts.length; i++) {
		   if (HelperValidate.isIP(strMX_Hosts[i])) {
		    HostIP hip = new HostIP();
		    hip.strHost = strMX_Hosts[i]; hip.strIP = strMX_Hosts[i];
		 	  vecHosts.addElement(hip);
		   }

		 	 // The records array is reused for each host's A lookup, since the names were already
		 	 // copied above.
		 	 records = dns.getRecords(strMX_Hosts[i], Type.A);//A
		   if (records == null) continue;

		   for (int k = 0; k < records.length; k++) {
		 	  ARecord aRec = (ARecord)records[k];
		    HostIP hip = new HostIP();
		 			    hip.strHost = strMX_Hosts[i]; hip.strIP = aRec.rdataToString();
		 			    // Each address becomes its own HostIP, so a host with two A records yields
		 			    // two consecutive entries. Empty address text is skipped, and a host
		 			    // without A records contributes nothing.
		 			    if (hip.strIP.length() > 0) vecHosts.addElement(hip);
		 	 }
		  }

	  HostIP[] hip = new HostIP[vecHosts.size()];
    vecHosts.copyInto(hip);
	  return hip;
	}
	public static final String getSMTPUser(String str) {
			if (str == null) return "<null>";
			
			int intStart = str.lastIndexOf('<') + 1;
			int intEnd = str.indexOf('>', intStart);
			if (intEnd == -1) intEnd = str.length();
			if (intStart == intEnd) return "";
			return str.substring(intStart, intEnd);
	}
	/**
	 * HMAC-MD5 with 64-byte blocks: an inner hash of the padded key XOR 0x36 plus the data, then
	 * an outer hash of the padded key XOR 0x5C plus the inner digest. Returns the 16-byte MAC, or
	 * null if MD5 is unavailable.
	 */
	public static final byte[] hmac_md5(String strSecretKey, String strData) {
		 int intBlockSize = 64;
			MessageDigest md = null;
			try { md = MessageDigest.getInstance("MD5"); }
		 catch (NoSuchAlgorithmException ex) { 
		 	return null; 
		 }

  	// Key and data bytes use the platform default charset.
  	byte[] secret = strSecretKey.getBytes();
 		// Keys longer than one block are first hashed down to 16 bytes.
 		if (secret.length > intBlockSize) secret = md.digest(secret);

 		byte[] buf = new byte[intBlockSize];
 		int i;
 		for (i = 0; i < secret.length; i++)
 		 buf[i] = (byte)(secret[i] ^ 0x36);
 		for (i = secret.length; i < intBlockSize; i++)
 		 buf[i] = (byte)0x36;
 		md.update(buf);
  md.update(strData.getBytes());
  // digest() also resets the MessageDigest, so the same instance serves the outer hash.
  byte[] digest = md.digest();

 		// buf is rewritten over its full length, so no inner-pad bytes remain in the outer pad.
 		for (i = 0; i < secret.length; i++)
 		 buf[i] = (byte)(secret[i] ^ 0x5C);
 		for (i = secret.length; i < intBlockSize; i++)
 		 buf[i] = (byte)0x5C;

 		md.update(buf);
  md.update(digest);    

 		return md.digest();     
	}
	public static final String limit(String str, int intLength) {
	 return str.length() > intLength ? str.substring(0, intLength) : str;
	}
	public static String lset(long value, int length, char filler) {
			return HelperFormat.lset(value, length, filler);
		}
	public static String lset(String str, int length, char filler) {
			return HelperFormat.lset(str, length, filler);
		}
	
	public static void main(String[] args) throws Throwable {
	 // Manual check: points dnsjava at a fixed name server through the dns.server property and
	 // prints the resolved targets for one domain.
	 System.getProperties().put("dns.server", "nameserver.example");
		HostIP[] hosts = getMXHosts("maildomain.example", false);
		
		int i;
		for (i = 0; i < hosts.length; i++) {
		 System.out.println(hosts[i]);
		}
	}
	public static final String platformPath(String strValue) {
			if (strValue == null) return null;
			// Both '\\' and '/' become the platform separator, so mixed paths like "a/b\\c" are
			// normalized completely.
			String strPath = strValue.replace('\\', File.separatorChar);
			strPath = strPath.replace('/', File.separatorChar);
			return strPath;
	}
	/**
	* Expands the recipient list using the
	* LAN Manager MPTN Group Files
	*/
	public static final Vector processGroup(String strUser) {
		 // Matches from both files go into one list in file order: the fixed MPTN path first, then
		 // groupcopy.ini in the working directory. Duplicates across files are dropped, and the
		 // list is empty when nothing matches.
		 Vector vecResult = new Vector();
		 
	 	//Usual MPTN Group file on a Client network
		 processGroup0(strUser, vecResult, new File("c:\\mptn\\etc\\groups.tcp"));
		 //Check for catchall file
		 processGroup0(strUser, vecResult, new File("groupcopy.ini"));
				
  return vecResult;
	}
	private static final void processGroup0(String strUser, Vector vecRecipients, File file) {
			// An empty user, a missing file or a zero-length file adds nothing.
			if (strUser.length() == 0) return;
			if (!file.exists()) return;
			if (file.length() == 0L) return;
			
			BufferedReader br = null;
			String strMatch = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
		 			if (line.indexOf("=") == -1) continue;
		 			// The first line containing '=' that starts with the user name wins; this is a
		 			// prefix test, so "bob" also matches "bobby=...".
		 			if (line.startsWith(strUser))	{
		 				strMatch = line;
		 				break; //while
					}
		 	 }
			}
			catch(IOException ioEx) {
			}
			finally { Helper.close(br); }
			// A read error before a match is treated as no match.
			if (strMatch == null) return;
			
			//Process string
			strMatch = strMatch.substring(strMatch.indexOf("=") + 1).trim();
			StringTokenizer strt = new StringTokenizer(strMatch, ",");
			while (strt.hasMoreTokens()) {
		 String strRecipient = strt.nextToken().trim();
		 if (strRecipient.length() == 0) continue;//Don't bounce empty strings
		 
		 if (vecRecipients.indexOf(strRecipient) != -1) continue;//No doubles
		 vecRecipients.addElement(strRecipient);
			}
	}
	public static final String redirectUser(String strUser, StorageManager smManager) {
			//Redirected 
			if ((strUser == null) || (strUser.length() == 0) || (strUser.indexOf("@") == -1)) return "";
			
			String strDomPart = HelperExtract.splitUserName_getDomain(strUser);
			String strUsrPart = HelperExtract.splitUserName_getUser(strUser);
			
			DomainRecord dom = null;
			UserRecord usr = null;
			
			usr = smManager.userRead(strUser);
			
			if (usr == null) {
			 //Try alias domain
			 for (int i=0; i < 5; i++) {
			  dom = smManager.domainRead(strDomPart);
		  				if ((dom == null) || (dom.getDomainAlias().length() == 0)) break;
		  				strDomPart = dom.getDomainAlias();
		  }
		  
		  strUser = new StringBuffer(String.valueOf(strUsrPart)).append("@").append(strDomPart).toString();
			}
			
			//Try to get user record
			boolean blnUserFound = false;
			for (int i=0; i < 5; i++) {
			 usr = smManager.userRead(strUser);
			 blnUserFound |= (usr != null);
		  if ((usr == null) || (usr.getRedirect().length() == 0)) break;
		  strUser = usr.getRedirect();
		 }
		 
		 return strUser;
	}
	public static final boolean rollback(Connection con) {
			// A missing connection counts as a successful rollback; a failing rollback is logged
			// to err.dmp and reported as false.
			if (con == null) return true;
			try { con.rollback(); return true; }
			catch (Throwable t) { writeLog(t); }
   return false;
	}
	public static String rset(long value, int length, char filler) {
			return HelperFormat.rset(value, length, filler);
		}
	public static String rset(String str, int length, char filler) {
			return HelperFormat.rset(str, length, filler);
		}
	public static final void sortVector(Vector vec) {
			// In-place ascending bubble sort by String.compareTo; every element must be a String,
			// and vectors of zero or one element are left unchanged.
			boolean blnNotSorted = false;
			int i;
			do {
		 	blnNotSorted = false;
		 	for (i = 0; i < vec.size() - 1; i++) {
		 		String s1 = (String)vec.elementAt(i);
		 		String s2 = (String)vec.elementAt(i + 1);
		 		if (s1.compareTo(s2) > 0) {
		 			vec.setElementAt(s2, i);
		 			vec.setElementAt(s1, i + 1);
		 			blnNotSorted = true;
				}
		  	}
			} while (blnNotSorted);
	}
	public static final String splitListName_getCommand(String str) {
			int pp = str.indexOf("-");
			if (pp == -1) return null;
			return HelperExtract.splitUserName_getUser(str.substring(pp+1));
	}
	public static final String splitListName_getList(String str) {
			int pp = str.indexOf("-");
			if (pp == -1) return str;
			String strTmp = str.substring(pp+1);
			return new StringBuffer(str.substring(0,pp)).append("@").append(HelperExtract.splitUserName_getDomain(strTmp)).toString();
	}
	public static final String validateFileName(String strFileName)	{
			//Eliminate spaces
   String strName = strFileName.trim();
   
   //Length must be > 0
   if (strName.length() == 0) return null;
   
   boolean blnValid = true;
   char ch;
   // After trimming, only characters from space (octal 040) to 'z' (octal 172) pass, so
   // "report~1", any non-ASCII name and an all-blank name yield null.
   for (int i=0; (i < strName.length()) && (blnValid); i++) {
    ch = strName.charAt(i);
    if (ch < '\040') blnValid = false;//Lower than SPACE
    if (ch > '\172') blnValid = false;//Higher than lower z
   }
   
   return blnValid ? strName : null;
	}
	
 
 /**
  * Shared by both writeLog overloads so concurrent appends to err.dmp are serialized within this
  * JVM.
  */
 private static final Object objLock = new Object();

	public static final void writeLog(String strMsg) {
	 synchronized (objLock) {
			try {
				// The file is opened in append mode for each message. If writing fails, the error
				// goes to standard error and the caller is not told.
				PrintWriter pw = new PrintWriter(new FileWriter("err.dmp", true));
				pw.println(strMsg);
				pw.flush(); pw.close(); 
		 }
		 catch (Throwable ex) { 
		 	System.err.println(new StringBuffer("writeLog: ").append(ex).toString());
		 }
		}
	}
	public static final void writeLog(Throwable t) {
	 synchronized (objLock) {
			try {
				PrintWriter pw = new PrintWriter(new FileWriter("err.dmp", true));
				// Writes the full stack trace under the same lock and error handling as the String
				// overload.
				t.printStackTrace(pw);
				pw.flush(); pw.close(); 
		 }
		 catch (Throwable ex) { 
		 	System.err.println(new StringBuffer("writeLog: ").append(ex).toString());
		 }
		}
	}
}
