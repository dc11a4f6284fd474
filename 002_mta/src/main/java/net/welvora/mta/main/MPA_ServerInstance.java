/*
 * Runs one queued mail job per run. kickInstance stores the MailQueueRecord and wakes the worker.
 * service adds the job's recipients to a shared per-user table of pending mails, then processMails
 * runs the AV scan and tosses each header record through a filter chain into storage.
 * servicePostProcess subtracts those counts again. Two pieces of static state are shared by all
 * instances: the running-instance counter, guarded by the class lock, and the per-user table,
 * guarded by its own monitor.
 */
package net.welvora.mta.main;

import de.norvania.util.Application;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperPath;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.KickForwarder;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.mailfilters.BayesianFilter;
import net.welvora.mta.mailfilters.HeaderPreprocess;
import net.welvora.mta.mailfilters.IPTracer;
import net.welvora.mta.mailfilters.MailFilter;
import net.welvora.mta.mailfilters.MailFilterChain;
import net.welvora.mta.mailfilters.avscan.AVScanExec;
import net.welvora.mta.mailfilters.avscan.AVScanResult;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.UserAlias;

/**
 * Mail processor instance. Tosses queued mail through the AV scan and the filter chain.
 */
 
public class MPA_ServerInstance extends ServerInstance
{

 /**
  * Number of instances currently inside service; it feeds the peak statistic and is only changed
  * under the MPA_ServerInstance.class lock.
  */
 private static int intInstances = 0;
 
 /** mail we want to try right now */
 private MailQueueRecord mqr = null;

 /**
  * Maps a redirected recipient name to an MPA_UserInfo holding that user's pending mail count and
  * total size; every read and write synchronizes on this table.
  */
 private static Hashtable hshMPA_UserInfo = new Hashtable();

/**
 * Constructor.
 *
 * @param  String strInstanceID
 */ 
 
 public MPA_ServerInstance (String strInstanceID)
 {
  super (strInstanceID);
  init();
  kickThread();
 }

/**
 * Do the AV scan. Adds headers if necessary.
 *
 * @return boolean True, if mail is not quarantined.
 */

 private boolean avscan()
 {
  // True means the mail goes on to normal delivery; false means it was quarantined. A disabled
  // scan, or no configured scanner classes, counts as not quarantined.
  if (!mqr.blnAVScan) return true;
  if (super.cnf.strAVS_Classes.length == 0) return true;

  Configuration.logContext.write ("# AV Check ");
  
  LineReader lr = null;
  AVScanResult avResult[] = null;
  
  long lngTimeNeeded = TimeFactory.getTime();
  try
  {
   lr = super.smManager.tempRead (mqr.strUID_Temp);
   avResult = avs_process (lr);
  }
  catch (Throwable e)
  {
   Configuration.logContext.write ("? Error during read/scan", e);

   Mail m = new Mail (Configuration.logContext, super.cnf, super.smManager);

   m.setMailFrom_Name (PRODUCT_NAME + " " + VERSION);
   m.setMailTo_EMail ("postmaster");
   m.setSubject ("ZT 2.80: AV Scan init failed");
   m.setContent (new StringBuffer ("AV Scan failed\r\n").append ("Error was ").append (e.toString()).toString());

   m.store();

   return true;
  }
  finally
  {
   Helper.close (lr);
  }
  lngTimeNeeded = TimeFactory.getTime() - lngTimeNeeded;

  boolean blnHasInfection = false;
  // Results are ORed, so a single scanner reporting an infection marks the whole mail as infected.
  for (int i = 0; i < avResult.length; i++) blnHasInfection |= avResult[i].blnHasInfection;
  
  String strUID_Old = mqr.strUID_Temp;
  String strUID_New = TimeFactory.createUID();
   
  // The temp mail is copied under a new UID so result headers can be inserted at the first empty
  // line, which separates header from body.
  boolean blnInHeader = true;
  boolean blnSubjectFound = false;
  String strBuffer = null;
  LineReader lrOld = null;
  LineWriter lwNew = null;
  
  try {
   lrOld = super.smManager.tempRead (strUID_Old);
   lwNew = super.smManager.tempWrite (strUID_New);

   while ((strBuffer = lrOld.readln()) != null)
   {
    if (strBuffer.length() == 0 && blnInHeader)
    {
     blnInHeader = false;

     // If the header ended without a Subject line on an infected mail, a Subject consisting of
     // only the marker is added.
     if (!blnSubjectFound && blnHasInfection) lwNew.println (new StringBuffer ("Subject: ").append (super.cnf.strAVS_subjectmarker).toString());

     // Writes one header per scanner that returned a result; scanners that threw are absent from
     // avResult and get no header.
     for (int i = 0; i < avResult.length; i++)
     {
      String strAV = new StringBuffer ("X-WelvoRa::MTA-AV-").append (super.cnf.strSystemName).append ("-").append (avResult[i].strScannerName).append (": ").toString();

      lwNew.println (avResult[i].blnHasInfection ? new StringBuffer (strAV).append (avResult[i].strInfection).toString()
                                                 : new StringBuffer (strAV).append ("no infection found").toString());
     }

     lwNew.println (new StringBuffer ("X-WelvoRa::MTA-AV-").append (super.cnf.strSystemName).append ("-").append ("Scantime: ").append (lngTimeNeeded).append ("ms").toString());
    }

    // This check runs after the empty line has cleared blnInHeader, so only real header lines are
    // rewritten.
    if (blnInHeader && blnHasInfection && strBuffer.toLowerCase().startsWith ("subject:"))
    {
     // Drops the 8 characters of "subject:" in any case and trims. For example "SUBJECT:  Hello"
     // becomes "Hello" and is written back as "Subject: <marker> Hello".
     strBuffer = strBuffer.substring ("subject".length() + 1).trim();
     strBuffer = new StringBuffer ("Subject: ").append (super.cnf.strAVS_subjectmarker).append (" ").append (strBuffer).toString();
     blnSubjectFound = true;
    }
    
    lwNew.println (strBuffer);
   }
   lwNew.flush();
  } catch (IOException e) {
   // On a copy error the new temp file is deleted while mqr keeps the old UID, so delivery
   // proceeds with the unmodified mail.
   Configuration.logContext.write ("? Error during copy mail", e);
   Helper.close (lrOld);
   Helper.close (lwNew);

   super.smManager.tempDelete (strUID_New);
   return true;
  }

  Helper.close (lrOld);
  Helper.close (lwNew);

  // The old temp file is removed only after a complete copy, and mqr is then switched to the
  // rewritten file.
  super.smManager.tempDelete (strUID_Old);
  
  mqr.strUID_Temp = strUID_New;
  // On infection, the quarantine setting is resolved through the aliases and each resulting user
  // gets its own copy. The original recipients get nothing, because false makes processMails skip
  // tossing.
  if (blnHasInfection)
  {
   UserAlias uaAlias = new UserAlias (super.cnf.strAliases, Configuration.logContext);
   String strUsers[] = uaAlias.resolve (super.cnf.strAVS_quarantine);
   
   for (int i=0; i < strUsers.length; i++)
   {
    String strUser = Helper.redirectUser (strUsers[i], super.smManager);
    Configuration.logContext.write (new StringBuffer ("# Tossing quarantine [").append (strUser).append ("]").toString());

    // Envelope data comes from the first header record, and only its first original recipient is
    // carried over.
    MailHeaderRecord mhrOld = (MailHeaderRecord) mqr.vecMHR.elementAt (0);
 
    MailHeaderRecord mhr = new MailHeaderRecord();

    mhr.setEnvelopeFrom_Redirected (mhrOld.getEnvelopeFrom_Redirected());
    mhr.setEnvelopeFrom_Orginal (mhrOld.getEnvelopeFrom_Orginal());
    mhr.addEnvelopeTo_Orginal (mhrOld.getEnvelopeTo_Orginal()[0]);
    mhr.addEnvelopeTo_Redirected (strUser);
    // A quarantine user with no local user record is treated as external mail.
    mhr.setExternalMail (super.smManager.userRead (strUser) == null);
    mhr.setIsRelayMail (false);
    mhr.setMailDeleted (false);
    mhr.setMailSize (mhrOld.getMailSize());
    mhr.setTimeReceived (TimeFactory.getTime());
    mhr.setTimeNextRetry (mhr.getTimeReceived());
    mhr.setUID (TimeFactory.createUID());

    // Only HeaderPreprocess runs on quarantine copies; the spam and configured filters are not
    // applied.
    MailFilterChain mfc = new MailFilterChain (mhr, Configuration.logContext, super.smManager, super.cnf);
    mfc.registerFilter (new HeaderPreprocess());

    super.smManager.mailWriteFromTemp (mfc, mhr, mqr.strUID_Temp);
    super.smManager.commit();
    mfc.dispose();

    // Posts one forwarder kick per external quarantine user.
    if (mhr.getExternalMail()) MTAEventQueue.postEvent (new KickForwarder());
   }
   return false;
  }
  return true;
 }

 private void avs_cleanup (String strTempDir)
 {
  // Temp files are kept for inspection when blnAVS_keeptemp is set.
  if (super.cnf.blnAVS_keeptemp) return;

  File dir = new File (strTempDir);
  String strFiles[] = dir.list();

  // Deletes only the files directly inside the scan directory, then the directory itself; this is
  // not recursive.
  for (int i = 0; i < strFiles.length; i++) new File (strTempDir, strFiles[i]).delete();
  new File (strTempDir).delete();  
 }

 private AVScanResult[] avs_process (LineReader lrIn) throws Throwable
 {
  // Each scan gets a fresh directory named by a new UID under the configured AV temp path, so
  // concurrent instances do not share scan files.
  String strTempDir = HelperPath.pathFixup (new StringBuffer (String.valueOf (super.cnf.strAVS_temp)).append (File.separator).append (TimeFactory.createUID()).toString(), File.separator);
  new File (strTempDir).mkdirs();

  LineWriter out = null;
  File flScan = new File (strTempDir, "avscan.eml");
  boolean blnHasAttachment = false;

  try
  {
   Configuration.logContext.write ("D Creating scanfile");
   out = new LineWriter (new FileOutputStream (flScan));
  
   String strBuffer = null;
   boolean blnInHeader = true;
  
   while ((strBuffer = lrIn.readln()) != null)
   {
    // After the first empty line blnInHeader stays false, so Content-Type lines inside the body
    // are ignored.
    if (strBuffer.length() == 0) blnInHeader = false;

    if (blnInHeader)
    {
     String strCmp = strBuffer.toLowerCase();

     if (strCmp.startsWith ("content-type:"))
     {
      // Only a header line starting with "content-type:" and containing "multipart" counts as an
      // attachment.
      if (strCmp.indexOf ("multipart") != -1) blnHasAttachment = true;
     }
    }

    out.println (strBuffer);
   }
   Helper.close (out);
  }
  catch (Throwable t)
  {
   Helper.close (out);
   avs_cleanup (strTempDir);
   throw t;
  }

  // With no multipart header and scananyway off, the result array is empty. avscan then sees no
  // infection and adds only the scantime header.
  if (!blnHasAttachment && !super.cnf.blnAVS_scananyway)
  {
   avs_cleanup (strTempDir);
   Configuration.logContext.write ("D AV scan finished (No attachments found)");
   return new AVScanResult[0];
  }
  
  Vector vecResult = new Vector();
  for (int i = 0; i < super.cnf.strAVS_Classes.length; i++)
  {
   AVScanExec avScanExec = null;

   String strTmp = super.cnf.strAVS_Classes[i];

   // Each entry has the form "class,executable". For example, "a.b.Scanner,scanexe" gives class
   // a.b.Scanner and executable scanexe.
   String strClass = HelperExtract.getLeft (strTmp, ",").trim();
   String strExec = HelperExtract.getRight (strTmp, ",").trim();
   try {
    Class c = Class.forName (strClass);
    
    // scanner constructor signature: (LogContext, String executable, Integer wait)
    Class cls[] = new Class[3];

    cls[0] = de.norvania.util.LogContext.class;
    cls[1] = java.lang.String.class;
    cls[2] = java.lang.Integer.class;

    Constructor constC = c.getConstructor (cls);

    Object obC[] = new Object[3];

    obC[0] = Configuration.logContext;
    obC[1] = strExec;
    obC[2] = new Integer (super.cnf.intAVS_wait);

    avScanExec = (AVScanExec) constC.newInstance (obC);
   } catch (Throwable t) {
    Configuration.logContext.write (new StringBuffer ("? Error loading ").append (strClass).toString(), t);
    avs_cleanup (strTempDir);
    // A scanner class that cannot be loaded or constructed aborts the whole scan, and avscan then
    // delivers the mail unscanned.
    throw new RuntimeException (new StringBuffer ("Error loading ").append (strClass).append (": ").append (t.toString()).toString());
   }

   AVScanResult avRes = new AVScanResult();
   try
   {
    Configuration.logContext.write (new StringBuffer ("D AV scan with ").append (HelperExtract.getRight (strClass, ".")).toString());
    avRes.strInfection = avScanExec.scan (flScan);
    avRes.strScannerName = avScanExec.getScannerName();

    // A null infection string from scan means the file is clean.
    avRes.blnHasInfection = avRes.strInfection != null;

    Configuration.logContext.write ("D AV scan done");
    if (avRes.blnHasInfection) Configuration.logContext.write (new StringBuffer ("! Infected: ").append (avRes.strInfection).toString());
   }
   catch (Throwable t)
   {
    Configuration.logContext.write (new StringBuffer ("? While scanning with ").append (strClass).append (": ").append (t).toString());
    // A scanner that throws during the scan is logged and left out of the results, so it neither
    // flags the mail nor blocks it.
    continue;
   }
   vecResult.addElement (avRes);
  }
  
  AVScanResult[] avsResult = new AVScanResult[vecResult.size()];
  vecResult.copyInto (avsResult);
  
  // The scan directory is cleaned only after every scanner has read avscan.eml.
  avs_cleanup (strTempDir);

  Configuration.logContext.write ("D AV scan finished");
  
  return avsResult;
 }

/**
 * Dispose instance
 */

 public void dispose()
 {
  setThreadName();
  super.dispose();
  resetThreadName();
 }

/**
 * Get the number of mails to be delivered to a specific user
 *
 * @param  String strUser user name
 * @return int            number of mails
 */

 public static int getMailCountForUser (String strUser)
 {
  int i = 0;

  synchronized (hshMPA_UserInfo)
  {
   MPA_UserInfo mpu = (MPA_UserInfo) hshMPA_UserInfo.get (strUser);
   // A user with no pending entry yields 0.
   if (mpu != null) i = mpu.intMails;
  }
  return i;
 }

/**
 * Get the total mail size to be delivered to a specific user
 *
 * @param  String strUser user name
 * @return long           total mail size
 */

 public static long getMailSizeForUser (String strUser)
 {
  long l = 0;

  synchronized (hshMPA_UserInfo)
  {
   MPA_UserInfo mpu = (MPA_UserInfo) hshMPA_UserInfo.get (strUser);
   // A user with no pending entry yields 0.
   if (mpu != null) l = mpu.lngMailSize;
  }
  return l;
 }

/**
 * Init instance
 */

 private void init()
 {
 }
 
 /**
  * Kick delivery
  *
  * @param  Object oArgument job to be kicked
  * @return always true
  */
  
 public boolean kickInstance (Object oArgument)
 {
  // service and the later steps read the job from mqr, so it is stored before the worker is
  // notified.
  mqr = (MailQueueRecord) oArgument;
  loNotify.lo_notify();
  return true;
 }

/**
 * Process Mails
 */

 private void processMails()
 {
  // Set when any tossed header record turns out to be external, so that only one forwarder kick is
  // posted for the whole job.
  boolean blnHadExternalMail = false;

  // When avscan returns false the mail was quarantined, so no header record is tossed, but the
  // queue entry is still removed below.
  if (avscan())
  {
   for (int i = 0; i < mqr.vecMHR.size(); i++)
   {
    MailHeaderRecord mhr = (MailHeaderRecord) mqr.vecMHR.elementAt (i);

    Configuration.logContext.write (new StringBuffer ("# Tossing ").append (mhr.toString()).toString());

    try {
     // Filters are registered in order: HeaderPreprocess, IPTracer, BayesianFilter, then the
     // configured classes in configuration order.
     MailFilterChain sfc = new MailFilterChain (mhr, Configuration.logContext, super.smManager, super.cnf);
     sfc.registerFilter (new HeaderPreprocess());
     sfc.registerFilter (new IPTracer());

     sfc.registerFilter (new BayesianFilter());

     for (int j = 0; j < super.cnf.strFilters.length; j++)
     {
      String strClass = super.cnf.strFilters[j];

      // Empty class names in the filter list are skipped. A class that fails to load is logged and
      // skipped, while the remaining filters still run.
      if (strClass.length() == 0) continue;
      try
      {
       MailFilter mf = (MailFilter) Class.forName (strClass).newInstance();
       sfc.registerFilter (mf);
       Configuration.logContext.write (new StringBuffer ("D Loaded mail filter class '").append (strClass).append ("'").toString());
      }
      catch (Throwable t)
      {
       Configuration.logContext.write (new StringBuffer ("? Cannot load filter class '").append (strClass).append ("'").toString(), t);
       continue;
      }
     }
     
     super.smManager.mailWriteFromTemp (sfc, mhr, mqr.strUID_Temp);

     // Commits after each header record, so an exception in a later record does not undo earlier
     // deliveries.
     super.smManager.commit();
     sfc.dispose();

     blnHadExternalMail |= mhr.getExternalMail();
     Configuration.logContext.write (new StringBuffer ("D Done tossing ").append (mhr.toString()).toString());
    } catch (Throwable t) {
    // A failure in one header record is logged and the loop continues with the next.
    Configuration.logContext.write (new StringBuffer ("! Error processing ").append (mhr.toString()).toString(), t);
    }
   }
  }

  super.smManager.mailProcessQueueRemove (mqr);

  if (blnHadExternalMail) MTAEventQueue.postEvent (new KickForwarder());
 }
  
/**
 * Service instance
 *
 * @throws IOException
 */

 protected void service() throws IOException
 {
  synchronized (MPA_ServerInstance.class) {
   intInstances++;
   // Records the highest number of instances that were ever servicing at the same moment.
   super.cnf.statrec.intMPA_peak = Math.max (super.cnf.statrec.intMPA_peak, intInstances);
  }

  try {
   // Each redirected recipient gets one more pending mail and the mail's size. For example, a
   // 2000-byte mail to two users adds 1 mail and 2000 bytes to each of them.
   synchronized (hshMPA_UserInfo)
   {
    for (int i = 0; i < mqr.vecMHR.size(); i++)
    {
     MailHeaderRecord mhr = (MailHeaderRecord) mqr.vecMHR.elementAt (i);
     String strRecipients[] = mhr.getEnvelopeTo_Redirected();


     for (int j = 0; j < strRecipients.length; j++)
     {
      MPA_UserInfo mui = (MPA_UserInfo) hshMPA_UserInfo.get (strRecipients[j]);

      if (mui == null)
      {
       mui = new MPA_UserInfo();
       hshMPA_UserInfo.put (strRecipients[j], mui);
      }

      mui.lngMailSize += mhr.getMailSize();
      mui.intMails++;

      // Local users also get their last-received time stamped; recipients without a user record
      // are only counted.
      UserRecord ur = super.smManager.userRead (strRecipients[j]);
      if (ur != null) {
       ur.setLastMailReceived (TimeFactory.getTime());
       super.smManager.userWrite (ur);
      }
     }
    }
   }
  } catch (Throwable t) {
   // Errors while counting are logged, and the mails are still processed.
   Configuration.logContext.write ("? Error collecting queue info ", t);
  }

  // Tossing runs outside the table lock, so the count queries are not blocked for its duration.
  processMails();
  Configuration.logContext.write ("D Mails tossed");
 }

/**
 * Release some stuff
 */
 
 protected void servicePostProcess()
 {
  synchronized (MPA_ServerInstance.class) {
   intInstances--;
  }

  try {
   synchronized (hshMPA_UserInfo)
   {
    // Undoes the increments made in service for the same mqr. For example, a user with two pending
    // 2000-byte mails drops to 1 and 2000, then to 0 and 0, and the entry is removed.
    for (int i = 0; i < mqr.vecMHR.size(); i++)
    {
     MailHeaderRecord mhr = (MailHeaderRecord) mqr.vecMHR.elementAt (i);
     String strRecipients[] = mhr.getEnvelopeTo_Redirected();

     for (int j = 0; j < strRecipients.length; j++)
     {
      MPA_UserInfo mui = (MPA_UserInfo) hshMPA_UserInfo.get (strRecipients[j]);
      if (mui == null) continue;

      mui.lngMailSize -= mhr.getMailSize();
      mui.intMails--;

      // An entry is dropped as soon as either its count or its size reaches zero or below.
      if (mui.intMails <= 0 || mui.lngMailSize <= 0L) hshMPA_UserInfo.remove (strRecipients[j]);
     }
    }
   }
  } catch (Throwable t) {
   Configuration.logContext.write ("? Error removing queue info ", t);
  }

 }

 
 /**
  * Per-user pending totals, mutated only while holding the hshMPA_UserInfo lock.
  */
 class MPA_UserInfo
 {
  public long lngMailSize = 0;
  public int intMails = 0;
 }
}
