/*
 * Queries a DNS blocklist zone for one dotted IP address and keeps the outcome on the instance.
 * check resets, then fills the text message, the matched answer addresses and the elapsed time.
 * getMessage, getIPMessage and getTime read these until the next check call overwrites them.
 */
package net.welvora.mta.util;

import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.util.StringTokenizer;

import net.welvora.mta.config.Configuration;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;
import org.xbill.DNS.dns;

public class RBLCheck {
	//Private Members
	private Configuration cnf = null;
	private LogContext log = null;

	private String strTXTResult = "";
	private String strIPResult = "";
	private long lngTimeNeeded = 0L;
	private static final Object objLock = new Object();

	//Public Constructor
	public RBLCheck(LogContext log, Configuration cnf) {
		this.cnf = cnf;
		this.log = log;
	}

	public boolean check(String strIP, String strZone, String strFilter) {
			lngTimeNeeded = 0L;
			strTXTResult = "";
			strIPResult = "";
			long lngTime = TimeFactory.getTime();
	
			//reverse IP
				String strIPR = "";
				StringTokenizer strt = new StringTokenizer(strIP, ".");
				while (strt.hasMoreTokens()) strIPR = new StringBuffer(strt.nextToken()).append(".").append(strIPR).toString(); 
			if (strIPR.length() < 5) return false;
	
			String strLogPrefix = new StringBuffer(Helper.lset(strIP, 15, ' ')).append("/").append(strZone).append(" ").toString();
	
			Record[] recA = dns.getRecords(new StringBuffer(strIPR).append(strZone).toString(), Type.A);//A
			// No A answer means the address is not listed; this early return leaves the time at 0.
			if (recA == null) {
			 strTXTResult = "Not in RBL"; 
			 return false; 
			}
			Record[] recT = dns.getRecords(new StringBuffer(strIPR).append(strZone).toString(), Type.TXT);//TXT

			//Check for filter
			StringBuffer strb = new StringBuffer(strFilter.length());
			strt = new StringTokenizer(strFilter, ",");
			while (strt.hasMoreTokens()) {
				strb.append(strt.nextToken().trim());
				strb.append("#");
		 	}
			String strMatch = strb.toString();
	
			String strA;
			boolean blnFound = false;
			String strText = "";
			
			int i;
			for (i = 0; i < recA.length; i++) {
			 //Returned ARecords may have a filter
			 if (strMatch.length() > 0) {
			  strA = new StringBuffer(((ARecord)recA[i]).getAddress().getHostAddress()).append("#").toString();
		 		if (strMatch.indexOf(strA) == -1) continue;
			 }

				// TXT text is paired with A answers by index, but only when both lists have the
				// same length. Otherwise, or when the text is empty, a generic message naming the
				// zone is used. Text set for one answer carries over to later ones.
				if ((recT != null) && (recT.length == recA.length)) {
					strText = (String)((TXTRecord)recT[i]).getStrings().get(0);
				}

				strIPResult += ((ARecord)recA[i]).getAddress().getHostAddress() + ", ";
				if (strText.length() == 0) strText = new StringBuffer("RBL Blocked by ").append(strZone).toString();
				blnFound = true;
	  }
	  
	  // When every answer fails the filter, the result is false with this message.
	  if (!blnFound) strText = "Found, but no matching result";
	  
	  //Cut tail string 2 char down
	  if (strIPResult.length() > 2) strIPResult = strIPResult.substring(0, strIPResult.length() - 2);

	  //Statistics
	  lngTimeNeeded = TimeFactory.getTime() - lngTime;

			strTXTResult = strText;
			return blnFound;
	}
	public void dispose() {
			cnf = null;
			log = null;
	}
	public String getIPMessage() { return strIPResult; }
	public String getMessage() { return strTXTResult; }
	public long getTime() { return lngTimeNeeded; }
	
 public static void main(String[] args) {
  RBLCheck rbl = new RBLCheck(null, Configuration.getConfig());
  if (args.length < 2)
   args = new String[] { 
    "203.0.113.136", "dnsbl.jammconsulting.com",
   };
 	System.out.println("[Scanning]");
 	if (rbl.check(args[0], args[1], "")) System.out.println(new StringBuffer(args[0]).append(" / ").append(args[1]).append(": ").append(rbl.getMessage()).toString());
 	else System.out.println(new StringBuffer(args[0]).append(" / ").append(args[1]).append(": ").append(rbl.getMessage()).toString());
 	System.out.println("[End of query]");
 	rbl.dispose();
 }
}
