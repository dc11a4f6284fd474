package net.welvora.mta.main;

import de.norvania.template.TemplateParser;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.FWDOutputWriter;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.HostIP;


/**
 * Forwards one stored mail per run to the MX host of its first recipient's domain, then decides
 * from the SMTP outcome whether to delete, retry or notify the sender.
 */
public class FWD_ServerInstance extends ServerSocketInstance {


// ************************************************ class constants & variables


private static final int ERR_NONE = -1;                 // no error found

private static final int ERR_NO_MX_FOUND = 1;           // no mx was found or resolved
private static final int ERR_CANNOT_CONNECT_TO_MX = 2;  // no operation connecting to mx host(s)
private static final int ERR_DATA_ERROR = 3;            // generic protocol error
private static final int ERR_USER_REJECTED = 4;         // one or more users got rejected
/**
 * Used only to pick the success template in getMessage; intLastError is never set to this value.
 */
private static final int ERR_SUCCESS_AFTER_RETRY = 5;   // success after retry




private int intLastError = ERR_NONE;       // last error a ServerInstance engaged in
/**
 * Set by analyzeResponse from the first digit of a reply: 4xx makes it true, 5xx makes it false.
 * Other replies leave it unchanged.
 */
private boolean blnRetryableError = false; // was a retryable error encountered
private String strLastCommand = "";        // content of last command sent to server
private String strLastResponse = "";       // content of last response received from server
private Vector vecUserRejectTemp = null;   // list of users that can be reached at another time
private Vector vecUserRejectFinal = null;  // list of users that can never be reached
private MailHeaderRecord mhr = null;       // mail being processed at the moment
private HostIP[] hipMX_Hosts = new HostIP[] { };// MX list for current job



/**
 * Shared by all instances; it counts the forwards currently running so that service can record the
 * peak.
 */
private static int intInstances = 0;


/* ##########################################################################

   PUBLIC METHODS

   ########################################################################## */


// ****************************************************************** INSTANCE


/**
 * A new Instance is created
 *
 * @param strID Instance ID
 */
public FWD_ServerInstance (
                          String strID
                          )
{
 super (strID);

 setThreadName (strID);
 kickThread ();
 resetThreadName ();
}




// ******************************************************************* PRIVATE
/**
 * checks the code out of the response received against a list of
 * known responses.
 *
 * @param strResponse response to be analyzed
 * @return true if fault-free, false on any error
 */
private boolean analyzeResponse (
                                String strResponse
                                )
{
 // A 2xx or 3xx reply counts as success, so the 354 reply to DATA passes. Only 4xx and 5xx change
 // the error state.
 switch (strResponse.charAt (0))
   {
    case '2':
    case '3':
      { // 2xx, 3xx purely valid response
      return true;
      }
    case '4':
      { // 4xx temp reject, retryable error
      intLastError = ERR_DATA_ERROR;
      blnRetryableError = true;
      return false;
      }
    case '5':
      { // 5xx reject, permanent error
      intLastError = ERR_DATA_ERROR;
      blnRetryableError = false;
      return false;
      }
    default:
      break;
   }

 // Any other leading character fails the command but leaves intLastError and blnRetryableError as
 // they were.
 return false;
}




// **********************************************************************OVERRIDE


/**
 * Receives a response from the remote socket, skipping continuation
 * lines of multi-line responses.
 *
 * @return data received from socket
 * @exception IOException on Error
 */
protected String cmdReceive ()
                             throws IOException
{
 if (blnDisposed) return ("");

 do
   {
   strLastResponse = super.cmdReceive ();
   // The padding keeps substring(3, 4) from throwing on short lines. For example, "250" becomes
   // "250    " and index 3 is a space. In "250-SIZE", index 3 is '-', so the loop reads the next
   // line.
   strLastResponse = strLastResponse + "    ";
   }
 while (strLastResponse.substring (3, 4).equals ("-"));

 return (strLastResponse);
}




// **********************************************************************OVERRIDE
/**
 * Sends a command to the remote socket.
 *
 * @param strMsg message to be sent
 * @return true if successful, false in case of error
 * @exception IOException on Error
 */
protected boolean cmdSend (
                          String strMsg
                          )
                                throws IOException
{
 // This is recorded before the disposed check, so last_command in a notification names the command
 // that was attempted even if it was never sent.
 strLastCommand = strMsg; // avoid cmdReceive to overwrite last command
 if (blnDisposed) return (false);
 super.cmdSend (strMsg);
 strLastResponse = cmdReceive ();

 return (analyzeResponse (strLastResponse));
}




// **********************************************************************OVERRIDE
public void dispose ()
{
 setThreadName ();

 super.dispose ();

 mhr = null;
 hipMX_Hosts = null;
 strLastCommand = null;
 strLastResponse = null;

 vecUserRejectFinal = null;
 vecUserRejectTemp = null;

 resetThreadName ();
}




// ******************************************************************* PRIVATE
/**
 * returns the RFC822 message according to the error code passed as
 * parameter.
 *
 * @param intERR one of ERR_* constants
 * @return message (optionally) with notification text
 */
private String getMessage (
                          int intERR
                          )
{
 // The result is a TemplateParser template; the [%...%] markers are filled from the variables set
 // in servicePostProcess. Codes with no case produce only the greeting and the trailer.
 StringBuffer strb = new StringBuffer ();

 strb.append ("Dear [%sender%],\r\n");
 strb.append (" \r\n");

 switch (intERR)
   {
    case ERR_NO_MX_FOUND:
      {
      strb.append ("We cannot send your message to [%receivers%] because");
      strb.append (" no mailserver was found for domain [%domain%]");
      strb.append (" or domain [%domain%] cannot be resolved.\r\n");
      strb.append (" \r\n");
      strb.append ("Please verify the email address and resend the mail.\r\n");
      
      break;
      }
    case ERR_CANNOT_CONNECT_TO_MX:
      { // error while connecting to mx host
      strb.append ("We cannot send your message to [%receivers%] because no connection to the mailserver for [%domain%]");
      strb.append (" can be made.\r\n");
      strb.append ("\r\n");
      strb.append ("The system tried these servers:\r\n");
      strb.append ("[%loop servers%]");
      strb.append ("-> [%servers%]\r\n");
      strb.append ("[%endloop%]");
      strb.append (" \r\n");
      strb.append ("[%if bounce%]");
      strb.append ("The message bounced so we stopped all actions.\r\n");
      strb.append ("[%else%]");
      strb.append ("  [%if retry%]");
      strb.append ("This is retry [%retry_number%] of [%retry_times%]. We will retry the action every [%retry_minutes%] minutes.\r\n");
      strb.append ("  [%else%]");
      strb.append ("We have reached the retry limit and declare this message as undeliverable.\r\n");
      strb.append ("  [%endif%]");
      strb.append ("[%endif%]");

      break;
      }
    case ERR_DATA_ERROR:
      { // error while sending data
      strb.append ("We cannot send your message to [%receivers%] because of errors encountered during communication.\r\n");
      strb.append (" \r\n");
      strb.append ("While talking to [%server%]\r\n");
      strb.append (" Last command sent:\r\n");
      strb.append ("-> [%last_command%]\r\n");
      strb.append (" Last response received:\r\n");
      strb.append ("-> [%last_response%]\r\n");
      strb.append (" \r\n");
      strb.append ("[%if bounce%]");
      strb.append ("The message bounced so we stopped all actions.\r\n");
      strb.append ("[%else%]");
      strb.append ("  [%if !retry%]");
      strb.append ("Please verify the email address and resend the mail.");
      strb.append ("  [%else%]");
      strb.append ("    [%if retry_times>0%]");
      strb.append ("This is retry [%retry_number%] of [%retry_times%]. We will retry the action every [%retry_minutes%] minutes.\r\n");
      strb.append ("    [%else%]");
      strb.append ("We have reached the retry limit and declare this message as undeliverable.");
      strb.append ("    [%endif%]");
      strb.append ("  [%endif%]");
      strb.append ("[%endif%]");

      break;
      }
    case ERR_USER_REJECTED:
      { // one or more user[s] rejected
      strb.append ("[%if retry_users.size()>0%]");
      strb.append ("The follwing users were temporarily rejected from [%server%]:\r\n");
      strb.append (" [%loop retry_users%]");
      strb.append ("-> [%retry_users%]\r\n");
      strb.append (" [%endloop%]");
      strb.append (" \r\n");

      strb.append (" [%if bounce%]");
      strb.append ("The message bounces so we stopped delivery.\r\n");
      strb.append (" [%else%]");
      strb.append ("  [%if retry%]");
      strb.append ("This is retry [%retry_number%] of [%retry_times%]. We will retry the action every [%retry_minutes%] minutes.\r\n");
      strb.append ("  [%else%]");
      strb.append ("We have reached the retry limit and declare this message as undeliverable.\r\n");
      strb.append ("  [%endif%]");
      strb.append (" [%endif%]");

      strb.append ("[%endif%]");
      strb.append ("[%if rejected_users.size()>0%]");
      strb.append ("The following users were rejected from [%server%]:\r\n\r\n");
      strb.append ("[%loop rejected_users%]");
      strb.append (" [%rejected_users%]\r\n");
      strb.append ("[%endloop%]");
      strb.append (" \r\n");
      strb.append ("Please verify the email address and resend the mail.\r\n");
      strb.append ("[%endif%]");

      break;
      }
    case ERR_SUCCESS_AFTER_RETRY:
      { // successful delivery after n retries
      strb.append ("We were able to transfer your mail to [%receivers%] after [%retry_number%] times.\r\n");

      break;
      }
   }

 strb.append (" \r\n");
 strb.append ("Original message follows\r\n");
 strb.append ("============================================================\r\n");

 return (strb.toString ());
}




// ******************************************************************* PRIVATE
/**
 * builds the bounce messages body with the content from the source mail.
 * The number of non-empty body lines included is limited to the
 * configured value.
 *
 * @return the messages body
 */
private String getMessageBody ()
{
 StringBuffer strbMsg = new StringBuffer ();
 String strBuffer = null;
 int intBodyCnt = 0;
 boolean blnInBody = false;

 // The mail is copied line by line, each line prefixed with "| ". Headers are always copied in
 // full; only non-empty lines after the first empty line count toward the limit.
 LineReader lr = smManager.mailReadBody (mhr); // open the read stream

 while (true)
   {
   try
     {
     strBuffer = lr.readln ();
     }
   catch (IOException e)
     {
     // A read error ends the quoted copy early; the lines read so far are still returned.
     break;
     }

   if (strBuffer == null)
     break;
   else
   if (strBuffer.equals ("."))
     break;

   strbMsg.append ("| ");
   strbMsg.append (strBuffer);
   strbMsg.append ("\r\n");

   if (strBuffer.length () == 0)
     blnInBody = true;

   if (blnInBody)
     if (strBuffer.length () > 0)
       {
       intBodyCnt += 1;
       // The line that pushes the count past the limit is already appended. With a limit of 3, the
       // fourth non-empty body line is still included.
       if (intBodyCnt > cnf.intFWD_BounceIncludeLines)
         break;
       }
   }

 Helper.close (lr); // closes the stream

 return (strbMsg.toString ());
}




// ******************************************************************* PRIVATE
/**
 * builds the socket to the right MX host and returns LineSocket() object
 *
 * @param strDomain domain part of the recipient address
 * @param blnIsRelayMail if true, only the first MX record is used
 * @return newly created LineSocket() object
 */
private LineSocket getMXConnection (
                                   String strDomain,
                                   boolean blnIsRelayMail
                                   )
                                         throws Throwable
{
 // With no name server configured, the domain itself is resolved as the target host instead of
 // looking up MX records.
 if (cnf.strNameServer.length () == 0)
   {
   InetAddress ina = InetAddress.getByName (strDomain);

   hipMX_Hosts = new HostIP [] { new HostIP () };
   hipMX_Hosts [0].strHost = ina.getHostName ();
   hipMX_Hosts [0].strIP = ina.getHostAddress ();
   }
 else
   hipMX_Hosts = Helper.getMXHosts (strDomain, false);

 // eliminate IP address ranges which are not allowed for forwarding
 if ((hipMX_Hosts != null) && (cnf.ipnFWD_NoDelivery.length > 0))
   {
   // Hosts whose IP matches any fwd_no_delivery range are dropped. The remaining hosts keep their
   // MX order.
   Vector v = new Vector (hipMX_Hosts.length);

   for (int i = 0; i < hipMX_Hosts.length; i++)
     {
     // check if this hosts' IP is one of those of the list
     String strHostIP = hipMX_Hosts [i].strIP;
     boolean blnFound = false;
     for (int j = 0; j < cnf.ipnFWD_NoDelivery.length; j++)
        {
        if (cnf.ipnFWD_NoDelivery [j].match (strHostIP))
          {
          blnFound = true;
          break;
          }
        }

     if (!blnFound)
       v.addElement (hipMX_Hosts [i]);
     else
       Configuration.logContext.write ("D MX Host "+hipMX_Hosts [i].toString ()+" found in fwd_no_delivery, ignored");
     }

   hipMX_Hosts = new HostIP [v.size ()];
   v.copyInto (hipMX_Hosts);
   }

 // Filtering can empty the list. That case is reported as ERR_NO_MX_FOUND, which is permanent and
 // not retried.
 if ((hipMX_Hosts != null) && (hipMX_Hosts.length != 0))
   { // at least one MX was found which is acceptable
   if (blnIsRelayMail)
     { // if transport module is relay, just one MX is used: the first one
     HostIP hip = hipMX_Hosts [0];
     hipMX_Hosts = new HostIP [] { hip };
     }

   InetAddress inaLocal = null; // check if a local host & port have been specified
   // A value starting with "*" means any local address. Otherwise the host part becomes the local
   // bind address.
   if (!cnf.strFWD_Host.startsWith ("*"))
      inaLocal = InetAddress.getByName (HelperExtract.splitIP_getHost (cnf.strFWD_Host));

   for (int i = 0; i < hipMX_Hosts.length; i++)
     {
     Configuration.logContext.write ("D Connecting to "+hipMX_Hosts [i]);
     try
       {
       // The remote port comes from the same strFWD_Host setting and defaults to 25.
       Socket sok = new Socket (
                               hipMX_Hosts [i].strIP,
                               HelperExtract.splitIP_getPort (cnf.strFWD_Host, 25),
                               inaLocal,
                               0 // automatic local port number
                               );
                               
       // The timeout is configured in seconds; for example, 60 gives 60000 ms.
       sok.setSoTimeout (cnf.intFWD_Socket_Timeout * 1000);
       Configuration.logContext.write ("D Connected to "+hipMX_Hosts [i]);
       return (new LineSocket (sok));
       }
     catch (IOException e)
       {
       // Only IOException moves on to the next host. Hosts are tried in list order and the first
       // connection wins.
       Configuration.logContext.write ("D "+hipMX_Hosts [i]+": "+e.toString ());
       }
     }
   }
 else
   { // no acceptable MX was found
   intLastError = ERR_NO_MX_FOUND;
   blnRetryableError = false;
   
   return (null);
   }

 // no MX host could be connected, so return null to indicate this
 intLastError = ERR_CANNOT_CONNECT_TO_MX;
 // Every host failed, so the error is retryable; this differs from finding no host at all.
 blnRetryableError = true;
 
 return (null);
}




// **********************************************************************OVERRIDE
/**
 * Inform instance to execute on this object
 *
 * @param o object to be processed, depends on instance type
 * @return true if the object will be processed, false otherwise
 */
public boolean kickInstance (
                            Object o
                            )
{
 // The cast requires a MailHeaderRecord. The record is stored before the worker is woken so that
 // service sees it.
 mhr = (MailHeaderRecord) o;

 loNotify.lo_notify ();

 return (true);
}




// ******************************************************************* PRIVATE
/**
 * sends a notification mail to the original sender with the data provided.
 *
 * @param strSubject message subject
 * @param strMessage formatted message, used as body
 */
private void sendNotify (
                        String strSubject,
                        String strMessage
                        )
{
 // A notice that fails on its way to the postmaster is logged and dropped, not answered with another
 // notice.
 if (mhr.getIsBounce () && mhr.getEnvelopeTo_Orginal () [0].equals (cnf.strPostmaster_Name))
   {
   Configuration.logContext.write ("? Notice to the postmaster dropped: "+mhr.toString ());
   return;
   }
 // The notice text is wrapped to 70 columns before the quoted original is appended.
 String strContent = HelperFormat.rewrap (strMessage, 70);
 strContent = strContent + getMessageBody ();

 Configuration.logContext.write ("# Notify "+mhr.getEnvelopeFrom_Redirected ());

 Mail m = new Mail (Configuration.logContext, cnf, smManager);
 m.setMailFrom_EMail (cnf.strPostmaster_Name);
 m.setMailFrom_Name ("postmaster");
 // Marked as a bounce, so when it is forwarded service sends it with MAIL FROM:<>.
 m.setIsBounce (true);
 m.setMailTo_EMail (mhr.getEnvelopeFrom_Redirected ());
 m.setSubject (strSubject);
 m.setContent (strContent);

 if (m.store ())
   {
   Configuration.logContext.write ("# Message for "+mhr.getEnvelopeFrom_Redirected ()+" created.");
   }
}




// **********************************************************************OVERRIDE
/**
 * method service
 * Forwards one mail currently in MailStore to its mail host connection
 *
 */
protected void service ()
                            throws Throwable
{
 synchronized (FWD_ServerInstance.class)
   {
   intInstances += 1;
   // This tracks the highest number of forwards running at once.
   cnf.statrec.intFWD_peak = Math.max (cnf.statrec.intFWD_peak, intInstances);
   }

 // Per-job state is reset because the instance is reused for every mail.
 strLastCommand = "";
 strLastResponse = "";
 intLastError = ERR_NONE;
 blnRetryableError = false;

 hipMX_Hosts = new HostIP [0];
 vecUserRejectFinal = new Vector ();
 vecUserRejectTemp = new Vector ();

 Configuration.logContext.write ("# Processing "+mhr.toString ());

 // Only the first recipient's domain chooses the host, and every recipient is offered to that one
 // host.
 try
   {
   super.lsok = getMXConnection (HelperExtract.splitUserName_getDomain (mhr.getEnvelopeTo_Redirected () [0]), mhr.getIsRelayMail ());
   }
 catch (Throwable e)
   { // a failed lookup (e.g. unknown host) counts as no MX found
   Configuration.logContext.write ("? MX lookup failed", e);
   intLastError = ERR_NO_MX_FOUND;
   }
 if (super.lsok == null)
   return; // could not connect, so stop here

 try
   {
   String strHeloHost = cnf.strFWD_HeloHost; // get user configured FQDN
   if (strHeloHost.length () == 0)
     // no fully qualified hostname was provided
     strHeloHost = super.lsok.getLocalAddress ().getHostName ();

   strLastCommand = "(waiting for greeting)";
   if (!waitFor ("220"))
     {
     intLastError = ERR_DATA_ERROR;
     return;
     }

   if (!cmdSend ("HELO "+strHeloHost))
     {
     intLastError = ERR_DATA_ERROR;
     return;
     }

   // A HELO reply accepted by analyzeResponse but not starting with 250 (for example 3xx) needs
   // one more 250 line before continuing.
   if (strLastResponse.startsWith ("250"))
     ; // no action here
   else
     {
     strLastCommand = "(waiting for end of HELO response)";
     if (!waitFor ("250"))
       {
       intLastError = ERR_DATA_ERROR;
       return;
       }
     }

   // send mail MAIL FROM:<...>
   String strMailFrom = mhr.getIsBounce () ? "" : mhr.getEnvelopeFrom_Redirected ();

   if (!cmdSend ("MAIL FROM:<"+strMailFrom+">"))
     {
     intLastError = ERR_USER_REJECTED;
     if (blnRetryableError)
       vecUserRejectTemp.addElement ("<"+strMailFrom+">: "+strLastResponse);
     else
       vecUserRejectFinal.addElement ("<"+strMailFrom+">: "+strLastResponse);

     return;
     }

   String [] strRecipients = mhr.getEnvelopeTo_Redirected ();
   boolean blnOneUserAccepted = false;
   Vector vecRejected = new Vector (); // recipients that did not get the mail
   for (int i = 0; i < strRecipients.length; i++)
     { // send all rcpt to's
     // A rejection does not stop the loop. intLastError stays ERR_USER_REJECTED even if later
     // recipients are accepted, and blnRetryableError keeps the value from the most recent
     // rejection.
     if (!cmdSend ("RCPT TO:<"+strRecipients [i]+">"))
       {
       intLastError = ERR_USER_REJECTED;
       vecRejected.addElement (strRecipients [i]);
       if (blnRetryableError)
         vecUserRejectTemp.addElement ("<"+strRecipients [i]+">: "+strLastResponse);
       else
         vecUserRejectFinal.addElement ("<"+strRecipients [i]+">: "+strLastResponse);
       }
     else
       blnOneUserAccepted = true;
     }

   if (!blnOneUserAccepted)
     // all recipients were rejected, so no message sent
     return;

   // DATA must get a 2xx or 3xx reply (normally 354); a 4xx or 5xx reply has already set the error
   // state in analyzeResponse.
   if (!cmdSend ("DATA"))
       return;

   Configuration.logContext.write ("# Sending mail "+mhr.toString ()+" ("+super.lsok.getInetAddress ()+")");
   smManager.mailReadBody (mhr, new FWDOutputWriter (super.lsok.getLineWriter ()));
   Configuration.logContext.write ("# Mail sent "+mhr.toString ()+" ("+super.lsok.getInetAddress ()+")");

   strLastCommand = "(waiting for acknowledge of DATA)";
   // This is the server's acknowledgement of the message body that ends the DATA phase.
   if (!waitFor ("250"))
     // intLastError = ERR_DATA_ERROR is set by waitFor ();
     return;

   // The accepted recipients have the mail, so a retry goes only to the rejected ones.
   if (blnRetryableError)
     {
     mhr.recipientReset ();
     for (int i = 0; i < vecRejected.size (); i++)
       mhr.addEnvelopeTo_Redirected ((String) vecRejected.elementAt (i));
     }
   }
 catch (Throwable e)
   {
   // During shutdown the error state is left as it was.
   if (blnDisposed)
     {
     Configuration.logContext.write ("? Transmission interrupted due to shutdown");
     return;
     }

   intLastError = ERR_DATA_ERROR;
   blnRetryableError = true;
   // The exception text stands in for the server reply in the notification.
   strLastResponse = e.getMessage ();

   Configuration.logContext.write ("? Send failed after "+Helper.formatMemoryString (super.lsok.getBytesSent ()));
   return;
   }

 try
   {
   // The mail is already accepted at this point, so a failed QUIT is ignored.
   cmdSend ("QUIT");
   }
 catch (Throwable e) { }
}




// **********************************************************************OVERRIDE
/**
 * method servicePostProcess
 * Actions to be performed after the transfer terminated.
 *
 */
protected void servicePostProcess ()
{
 synchronized (FWD_ServerInstance.class)
   {
   intInstances -= 1;
   cnf.statrec.lngFWD_accesses += 1; // no. of forwarded mails
   }
 if (super.lsok != null)
   {
   cnf.statrec.lngFWD_bytes += super.lsok.getBytesTotal (); // bytes forwarded

   // Relay mails are accounted as "R", all others as "I".
   if (mhr.getIsRelayMail ())
     smManager.accountingStore ("R", mhr.getAccounting (), super.lsok.getBytesReceived (), super.lsok.getBytesSent ());
   else
     smManager.accountingStore ("I", mhr.getAccounting (), super.lsok.getBytesReceived (), super.lsok.getBytesSent ());
   }

 mhr.setMailLocked (false);

 // prepare handler template
 TemplateParser tpl = new TemplateParser ();
 StringBuffer strbReceivers = new StringBuffer ();
 String [] strRecipients = mhr.getEnvelopeTo_Redirected ();
 // This requires at least one recipient; the domain template variable uses only this first
 // address.
 String strReceiver = strRecipients [0]; // set to first rcpt, will be used for well defined string later
 for (int i = 0; i < strRecipients.length; i++)
   {
   strbReceivers.append (strRecipients [i]);
   strbReceivers.append (", ");
   }
 // This removes the trailing ", ". For example, "a@x, b@y, " becomes "a@x, b@y".
 if (strbReceivers.length () > 2)
   strbReceivers.setLength (strbReceivers.length () - 2);
 tpl.setVar ("receivers", strbReceivers.toString ());
 
 tpl.setVar ("domain", HelperExtract.splitUserName_getDomain (strReceiver));
 if (super.lsok != null)
   tpl.setVar ("server", super.lsok.getInetAddress ().toString ());
 else
   tpl.setVar ("server", "[unknown]");
 tpl.setVar ("servers", hipMX_Hosts);

 // this is a bounce if the sender is empty and the error is not retryable,
 // or if the mail itself is flagged as bounce
 tpl.setVar ("bounce", false);
 // The sender is replaced with the postmaster so that the notification is never addressed to the
 // empty sender.
 if (((mhr.getEnvelopeFrom_Redirected ().length () == 0) && (!blnRetryableError)) || (mhr.getIsBounce ()))
   {
   tpl.setVar ("bounce", true);
   
   // since we don't want this message sent out to another <> sender, set
   // the final to sender to the postmasters email
   mhr.setEnvelopeFrom_Redirected (cnf.strPostmaster_Name);
   }
 tpl.setVar ("sender", mhr.getEnvelopeFrom_Redirected ());

 tpl.setVar ("retry", blnRetryableError);
 // This is the count before this attempt; a retryable error overwrites it with the incremented
 // value below.
 tpl.setVar ("retry_number", mhr.getRetryCount ());

 if (blnRetryableError)
   { // deal with this retryable stuff
   mhr.setRetryCount (mhr.getRetryCount () + 1);
   // For example, a 15-minute delay schedules the next try 900000 ms from now.
   mhr.setTimeNextRetry (TimeFactory.getTime () + (cnf.intFWD_RetryDelay * 60L * 1000L));

   // For example, with a maximum of 5 and a count now at 5, no retries remain and the mail is
   // handled as a hard error from here on.
   int intRemainingRetries = Math.max (cnf.intFWD_MaxRetries - mhr.getRetryCount (), 0);
   if (intRemainingRetries == 0)
     {// first mark as undeliverable
     Configuration.logContext.write ("? Reached retry limit for "+mhr.toString ());
     blnRetryableError = false;
     }

   // update template handler
   tpl.setVar ("retry_minutes", cnf.intFWD_RetryDelay);
   tpl.setVar ("retry_times", cnf.intFWD_MaxRetries);
   tpl.setVar ("retry_number", mhr.getRetryCount ());
   tpl.setVar ("retry", blnRetryableError);
   }

 // Without a connection these variables stay unset; the templates for connection errors do not use
 // them.
 if (super.lsok != null)
   { // do not set these parameters when no connection could be made
   tpl.setVar ("last_command", strLastCommand);
   tpl.setVar ("last_response", strLastResponse);
   tpl.setVar ("retry_users", vecUserRejectTemp);
   tpl.setVar ("rejected_users", vecUserRejectFinal);
   }

 if (intLastError == ERR_NONE)
   { // mail successfully delivered
   mhr.setMailDeleted (true);
   smManager.mailWriteHeader (mhr);
   smManager.commit ();

   if (cnf.intFWD_RetryNotify.length > 0)
     if (mhr.getRetryCount () >= cnf.intFWD_RetryNotify [0])
       sendNotify ("Mail delivery success", tpl.process (getMessage (ERR_SUCCESS_AFTER_RETRY)));
   return;
   }
 else
   if (!blnRetryableError)
     { // hard error: notify the sender and drop the mail
     // sendNotify reads this mail's stored body, so it runs before the mail is marked deleted and
     // committed.
     sendNotify ("Notify of mail delivery failure", tpl.process (getMessage (intLastError)));

     mhr.setMailDeleted (true);
     smManager.mailWriteHeader (mhr);
     smManager.commit ();
     return;
     }
   else
     { // a retryable error occured, on the other hand
     // The header is written to persist the new retry count and the next retry time.
     smManager.mailWriteHeader (mhr);
     smManager.commit ();
     Configuration.logContext.write ("! Retry Nr."+mhr.getRetryCount ()+" "+mhr.toString ());

     for (int i = 0; i < cnf.intFWD_RetryNotify.length; i++)
       if (cnf.intFWD_RetryNotify [i] == mhr.getRetryCount ())
         {
         sendNotify ("Notify of mail delivery failure", tpl.process (getMessage (intLastError)));
         break;
         }
     }
}




// ******************************************************************* PRIVATE
/**
 * waits for the server to return the string strFor
 *
 * @param strFor full string to to expect
 * @return true if successful, false in case of error or not matching response
 */
private boolean waitFor (
                        String strFor
                        )
                          throws IOException
{
 String strMsg = cmdReceive ();

 // 4xx and 5xx replies are classified first. A 2xx or 3xx reply with the wrong code becomes
 // ERR_DATA_ERROR but keeps blnRetryableError as it was.
 if (!analyzeResponse (strMsg)) return (false);

 if (!strMsg.startsWith (strFor))
   {
   intLastError = ERR_DATA_ERROR;
   return (false);
   }
 return (true);
}
}
