/*
 * Defines the base for the mail server's storage back ends: each public operation wraps a
 * protected _Impl hook that a subclass supplies, logs any Throwable through
 * Configuration.logContext and replaces it with a StorageException that carries no cause. The
 * accounting, domain, mail, processing queue, quota, temp, mailing list and user wrappers call
 * rollback() before logging. The file, filter, key data, admin, cleanup, commit, log and
 * statistics wrappers do not. The one concrete routine, licenceCheck_Impl, counts domains, users
 * and mailing lists through the _Impl readers and compares them with the licence held in the cnf
 * field, then sets a server slowdown and posts a postmaster alert. mailProcessQueueAdd also wakes
 * the processing container after a successful add.
 */
package net.welvora.mta.storage;

import de.norvania.util.Application;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.event.PostmasterAlert;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.io.RemoteFile;
import net.welvora.mta.mailfilters.MailFilterChain;
import net.welvora.mta.main.MPA_ServerContainer;

/**
 * All storage managers must be implemented with undo mechanism.
 * Most failed operations are rolled back before a StorageException is thrown.
 */
public abstract class StorageManager extends Application
                                       {

  //------------------------------------------------------------------------------- 
  protected Configuration cnf=null;

  /**
   * Reads the configuration once, at construction; licenceCheck_Impl later takes the licence
   * limits from this cnf field and does not fetch the configuration again.
   */
  public StorageManager()
                                       {super();
    cnf=Configuration.getConfig();}


  //------------------------------------------------------------------------------- 
  public Vector  accountingRead(String strID) {try{return accountingRead_Impl(strID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The accounting wrappers are not final, unlike most others here, so a subclass can override the
   * wrapper itself and with it the rollback-and-log handling.
   */
  public Vector  accountingReadAll() {try{return accountingReadAll_Impl();
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hooks for the accounting reads; whatever they throw is logged by the wrapper after rollback,
   * and the caller sees only a StorageException without cause, so the detail survives only in the
   * log.
   */
  protected abstract Vector accountingReadAll_Impl() throws Throwable;
  protected abstract Vector accountingRead_Impl(String strID) throws Throwable;

  /**
   * Completes normally only when accountingStore_Impl returns; the received and sent byte counts
   * are passed through unchanged, with no check on sign or range.
   */
  public void    accountingStore(String strID,String strUser,long lngBytesReceived,long lngBytesSent) 
                                       {try{accountingStore_Impl(strID,strUser,lngBytesReceived,lngBytesSent);return;
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Declared without throws Throwable, unlike the other hooks, so an implementation can raise only
   * unchecked exceptions here; the wrapper still catches every Throwable.
   */
  protected abstract void accountingStore_Impl(String strID,String strUser,long lngBytesReceived,long lngBytesSent);



  //------------------------------------------------------------------------------- 
  public final void adminForceFetchmail() {try{adminForceFetchmail_Impl();return;
                                    }catch(Throwable T){Configuration.logContext.write("? Error during force fetchmail", T);throw new StorageException();}}

  /**
   * The admin wrappers are final and log a fixed "? Error during ..." message together with the
   * throwable, but none of them calls rollback().
   */
  protected abstract void adminForceFetchmail_Impl() throws Throwable;

                                       
  //-------------------------------------------------------------------------------
  public final void adminFullRestart() {try {adminFullRestart_Impl();return;
                                    }catch (Throwable T){Configuration.logContext.write("? Error during fullrestart", T);throw new StorageException();}}

  /**
   * Hook for adminFullRestart; failures are logged with the full-restart message and rethrown as
   * StorageException.
   */
  protected abstract void adminFullRestart_Impl() throws Throwable;

                                       
  //-------------------------------------------------------------------------------
  public final void adminRestart() {try{adminRestart_Impl();return;
                                    }catch (Throwable T){Configuration.logContext.write("? Error during restart" , T);throw new StorageException();}}

  /**
   * Hook for adminRestart; handled like the other admin hooks, without rollback.
   */
  protected abstract void adminRestart_Impl() throws Throwable;

                                       
  //-------------------------------------------------------------------------------
  public final void adminShutdown() {try{adminShutdown_Impl();return;
                                    }catch (Throwable T){Configuration.logContext.write("? Error during shutdown" , T);throw new StorageException();}}

  /**
   * Hook for adminShutdown; handled like the other admin hooks, without rollback.
   */
  protected abstract void adminShutdown_Impl() throws Throwable;

                                       
           
  //------------------------------------------------------------------------------- 
  public final void cleanup(boolean blnStartupMode) {try{cleanup_Impl(blnStartupMode);return;
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Receives the startup flag unchanged from cleanup(); failures are logged without a message and
   * without rollback.
   */
  protected abstract void cleanup_Impl(boolean blnStartupMode) throws java.lang.Throwable;

           

  //------------------------------------------------------------------------------- 
  public final void commit() {try{commit_Impl();return;
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * A failure in commit_Impl is logged and rethrown, but rollback() is not called here, so undoing
   * the pending work is left to the caller.
   */
  protected abstract void commit_Impl() throws Throwable;



  //------------------------------------------------------------------------------- 
  public void dispose()                 {super.blnDisposed=true;}


  //-------------------------------------------------------------------------------
  public final void domainDelete(String strDomain) {try{domainDelete_Impl(strDomain);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for domainDelete; on failure the wrapper rolls back first, then logs, then throws, the
   * same order used by every rolling wrapper.
   */
  protected abstract void domainDelete_Impl(String strDomain) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final DomainRecord domainRead(String strDomain){try{return domainRead_Impl(strDomain);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * licenceCheck_Impl casts every element of the domainReadAll_Impl result to String and passes it
   * to userReadAllByDomain_Impl, so another element type makes the licence check end in a
   * ClassCastException, which licenceCheck logs and turns into a StorageException.
   */
  public final Vector       domainReadAll()     {try{return domainReadAll_Impl();
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Its size is the domain count in the licence check, and its elements drive the per-domain user
   * count there.
   */
  protected abstract Vector        domainReadAll_Impl() throws Throwable;

  /**
   * Hook for domainRead; its result is returned unchanged, so what happens for an unknown domain
   * is up to the implementation.
   */
  protected abstract DomainRecord domainRead_Impl(String strDomain) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void domainRename(String strOldDomain,String strNewDomain) {try{domainRename_Impl(strOldDomain,strNewDomain);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for domainRename; receives the old and new names in that order.
   */
  protected abstract void domainRename_Impl(String strOldDomain,String strNewDomain) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void domainWrite(DomainRecord dom) {try{domainWrite_Impl(dom);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The parameter is named domr here and dom in the wrapper; the same record is passed through.
   */
  protected abstract void domainWrite_Impl(DomainRecord domr) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void fileDelete(String strFile) {try{fileDelete_Impl(strFile);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The file wrappers log and rethrow without calling rollback().
   */
  protected abstract void fileDelete_Impl(String strFile) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final RemoteFile fileGet(String strPath) {try{return fileGet_Impl(strPath);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for fileGet; returns one RemoteFile for the given path.
   */
  protected abstract RemoteFile fileGet_Impl(String strPath) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final RemoteFile[] fileList(String strPath) {try{return fileList_Impl(strPath);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for fileList; the array is returned to the caller unchanged.
   */
  protected abstract RemoteFile[] fileList_Impl(String strPath) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final void fileLoad(String strFile,OutputStream out) {try{fileLoad_Impl(strFile,out);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Writes the stored file into the caller's stream; the wrapper neither flushes nor closes it, so
   * the stream stays with the caller.
   */
  protected abstract void fileLoad_Impl(String strFile,OutputStream o) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void fileSave(String strFile, InputStream in) {try{fileSave_Impl(strFile,in);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Reads the file contents from the caller's stream; as with fileLoad, the wrapper leaves closing
   * to the caller.
   */
  protected abstract void fileSave_Impl(String strFile,InputStream in) throws Throwable;



  //------------------------------------------------------------------------------- 
  public final void filterDelete(String strName)    {try{filterDelete_Impl(strName);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The filter wrappers log and rethrow without calling rollback().
   */
  protected abstract void filterDelete_Impl(String strName) throws Throwable;

                                    
  //------------------------------------------------------------------------------- 
  public final FilterRecord filterRead(String strName)     {try{return filterRead_Impl(strName);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * filterReadAll and filterRead share the no-rollback handling of the other filter wrappers.
   */
  public final Vector filterReadAll()     {try{return filterReadAll_Impl();
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for filterReadAll; the Vector is handed back unchanged.
   */
  protected abstract Vector filterReadAll_Impl() throws Throwable;
  /**
   * Hook for filterRead, looked up by filter name.
   */
  protected abstract FilterRecord filterRead_Impl(String strName) throws Throwable;

                                    
  //------------------------------------------------------------------------------- 
  public final void filterWrite(FilterRecord fr)    {try{filterWrite_Impl(fr);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for filterWrite; receives the caller's record as is.
   */
  protected abstract void filterWrite_Impl(FilterRecord fr) throws Throwable;


  /**
   * Key/value data stored per application and user.
   */
  //-------------------------------------------------------------------------------
  public final void keyDataDelete(String strApplName,String strUserName,String strKey){try{keyDataDelete_Impl(strApplName,strUserName,strKey);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Key data is addressed by application name, user name and key, in that order; delete, read and
   * write pass all three through unchanged and do not roll back on failure.
   */
  protected abstract void keyDataDelete_Impl(String strApplName,String strUserName,String strKey) throws Throwable;



  //-------------------------------------------------------------------------------
  public final String keyDataRead(String strApplName,String strUser, String strKey)   {try{return keyDataRead_Impl(strApplName,strUser,strKey);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Returns every entry stored for one application and user pair.
   */
  public final Vector keyDataReadAll(String strApplName,String strUserName) {try{return keyDataReadAll_Impl(strApplName,strUserName);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for keyDataReadAll, keyed by application and user only.
   */
  protected abstract Vector keyDataReadAll_Impl(String strApplName,String strUserName) throws Throwable;
  /**
   * Hook for keyDataRead; the value is returned as a String.
   */
  protected abstract String keyDataRead_Impl(String strApplName,String strUser, String strKey) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void keyDataWrite(String strApplName,String strUserName, String strKey,String strValue) {try{keyDataWrite_Impl(strApplName,strUserName,strKey,strValue);
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for keyDataWrite; takes the value as the fourth argument after the three address parts.
   */
  protected abstract void keyDataWrite_Impl(String strApplName,String strUserName, String strKey,String strValue) throws Throwable;



  /**
   * Shows a warning when licence limits are exceeded, and an error with a server
   * slowdown when they are exceeded further or the licence has expired.
   */
  //-------------------------------------------------------------------------------
  public final String licenceCheck()    {try{return licenceCheck_Impl();
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Concrete, so a subclass may replace it. It calls the _Impl readers directly, so no rollback or
   * per-call logging happens here; anything thrown goes up to licenceCheck, which logs it and
   * throws StorageException.
   */
  protected String licenceCheck_Impl() throws Throwable{
    // The size of this Vector is the domain count compared with the licence below.
    final Vector  vecDomains     = domainReadAll_Impl();
    final int     intCurrDomains = vecDomains.size();
    int           intCurrUsers   = 0;

    // Sums the users of every domain; with no domains the user count stays 0.
    for(int i=0;i<vecDomains.size();i++){
      // The cast assumes domain names as elements; see domainReadAll.
      String strDomain=   (String)vecDomains.elementAt(i);
      intCurrUsers+=      userReadAllByDomain_Impl(strDomain).size();
    }// for

    // Only the size of the mailing list Vector is used.
    final int     intCurrLists   = mailinglistReadAll_Impl().size();
    // The licence record comes from the configuration captured in the constructor.
    final LicenceRecord licr             = cnf.lic;
    final StringBuffer  strbMsg          = new StringBuffer();

    // blnCritical turns true once any count exceeds its limit by more than its margin;
    // blnLicenceExpired is set only by the date test below.
    boolean       blnCritical    = false;
    boolean       blnLicenceExpired = false;

    // Domains allow a margin of one: with intMaxDomains 5, six domains give only a warning entry,
    // while seven also set blnCritical.
    if(intCurrDomains > licr.intMaxDomains ){ strbMsg.append("Domains (").append(intCurrDomains).append(", max: ").append(licr.intMaxDomains).append("), ");     blnCritical|=(intCurrDomains > licr.intMaxDomains +1);}
    // Users allow a margin of two: with intMaxUsers 10, eleven or twelve users give a warning, and
    // thirteen set blnCritical.
    if(intCurrUsers   > licr.intMaxUsers   ){ strbMsg.append("Users (")  .append(intCurrUsers)  .append(", max: ").append(licr.intMaxUsers)  .append("), "); blnCritical|=(intCurrUsers   > licr.intMaxUsers   +2);}
    // Mailing lists use the same margin of one as domains.
    if(intCurrLists   > licr.intMaxLists   ){ strbMsg.append("Mailinglists (").append(intCurrLists).append(", max: ").append(licr.intMaxLists).append("), ");  blnCritical|=(intCurrLists   > licr.intMaxLists   +1);}


    // Cut off last comma
    if(strbMsg.length() > 2)strbMsg.setLength(strbMsg.length()-2);

    // Both dates go through long2date so that the two strings share one format before they are
    // compared.
    final String licDate = LicenceRecord.long2date(licr.lngValidTo);
    // A fixed value is converted with the same routine, giving the reference date the licence date
    // is measured against.
    final String proDate = LicenceRecord.long2date(32004L);
    // Moves the first two characters behind the rest, skipping index 2. A string such as 05.2031
    // becomes 203105, so the numeric comparison weighs the part after index 3 before the leading
    // two characters. Non-digit text there makes Long.parseLong throw, and licenceCheck then
    // reports a StorageException.
    long  lngLicDate = Long.parseLong(licDate.substring(3)+licDate.substring(0, 2));
    long  lngProDate = Long.parseLong(proDate.substring(3)+proDate.substring(0, 2));
    // When the reference date is later than the licence date, the expiry message replaces any
    // limit message built above.
    if((lngProDate)>(lngLicDate)){
      strbMsg.setLength(0);
      strbMsg.append("Licence expired. Please backup to previous version.");
      // blnCritical is cleared, but blnLicenceExpired still sends this case down the error branch.
      blnCritical=false;
      blnLicenceExpired=true;
    }// if


    // An empty message means no limit was exceeded and the licence has not expired, so any earlier
    // slowdown is removed.
    if(strbMsg.length()==0){
      // no errors!
      Configuration.logContext.setSlowDown(0L);
      // An empty string signals to callers that there is nothing to report.
      return("");
    }else if(blnCritical || blnLicenceExpired){
      // The expiry text already reads as a sentence and gets no "Too many" prefix.
      if(!blnLicenceExpired)strbMsg.insert(0, "Error: Too many ");
      strbMsg.append(". Server will run slower.");
      // The slowdown grows by 50 on every critical call. From 0 it jumps to 2000 and then 2050,
      // and the next call makes 2100; it resets only when a later check ends in the warning or
      // no-error branch.
      long lngDelay=Configuration.logContext.getSlowDown();
      if(lngDelay==0)lngDelay=2000;
      lngDelay+=50;
      Configuration.logContext.setSlowDown(lngDelay);
      // Errors are logged with a "? " prefix and warnings with "! ".
      Configuration.logContext.write(new StringBuffer("? ").append(strbMsg.toString()).toString());
      // Posts the same text, headed by a fixed title line, to the postmaster as an event.
      MTAEventQueue.postEvent(new PostmasterAlert(new StringBuffer("WelvoRa::MTA Licencemanager:\r\n").append(strbMsg.toString()).toString()));
      // The returned text is the same message that was logged and sent.
      return(strbMsg.toString());
    }else{
      // Only limit overruns within the margins reach this branch, since expiry always takes the
      // error branch.
      if(!blnLicenceExpired)strbMsg.insert(0, "Warning: Too many ");
      strbMsg.append(".");
      // A warning clears any slowdown, so falling back within the margins removes an earlier
      // delay.
      Configuration.logContext.setSlowDown(0L);
      Configuration.logContext.write(new StringBuffer("! ").append(strbMsg.toString()).toString());
      MTAEventQueue.postEvent(new PostmasterAlert(new StringBuffer("WelvoRa::MTA Licencemanager:\r\n").append(strbMsg.toString()).toString()));
      return(strbMsg.toString());
    }// if
  }// method


  
 //------------------------------------------------------------------------------- 
 public final String[] logGet()     {try{return logGet_Impl();
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * Hook for logGet; the lines are returned to the caller unchanged, without rollback on failure.
   */
  protected abstract String[] logGet_Impl() throws Throwable;


  
  //------------------------------------------------------------------------------- 
  public final Vector  mailGetAllHeaders() {try{return mailGetAllHeaders_Impl();
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
                                    
  /**
   * The mail header wrappers from here on roll back before logging on failure.
   */
  protected abstract Vector  mailGetAllHeaders_Impl() throws Throwable;

  
  //------------------------------------------------------------------------------- 
  public final Vector mailGetHeadersForDomain(String strDomain)     {try{return mailGetHeadersForDomain_Impl(strDomain);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for mailGetHeadersForDomain, selected by domain name.
   */
  protected abstract Vector mailGetHeadersForDomain_Impl(String strDomain) throws Throwable;

                                    
  //------------------------------------------------------------------------------- 
  public final Vector  mailGetHeadersForUser(String strUser) {try{return mailGetHeadersForUser_Impl(strUser);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for mailGetHeadersForUser, selected by user.
   */
  protected abstract Vector  mailGetHeadersForUser_Impl(String strUser) throws Throwable;

  
  //-------------------------------------------------------------------------------
  public final Vector  mailGetHeadersToSend(int           intUpperLimit,
                                      long          lngRetryDelay) {try{return mailGetHeadersToSend_Impl(intUpperLimit,lngRetryDelay);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
                                       
  /**
   * Both arguments are passed through unchanged; the wrapper does not check the limit or the
   * delay.
   */
  protected abstract Vector  mailGetHeadersToSend_Impl(int           intUpperLimit,
                                                 long          lngRetryDelay) throws Throwable;
  
  
  
  //-------------------------------------------------------------------------------
  public void mailinglistDelete(String strTarget)      {try{mailinglistDelete_Impl(strTarget);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The mailing list wrappers are not final, so a subclass may override them together with their
   * error handling.
   */
  protected abstract void mailinglistDelete_Impl(String strTarget) throws Throwable;
                                    

  //-------------------------------------------------------------------------------
  public MailingListRecord mailinglistRead(String strTarget){try{return mailinglistRead_Impl(strTarget);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Like the other mailing list wrappers, not final.
   */
  public Vector mailinglistReadAll() {try{return mailinglistReadAll_Impl();
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Its size is also the mailing list count in the licence check.
   */
  protected abstract Vector  mailinglistReadAll_Impl() throws Throwable;
  /**
   * Hook for mailinglistRead, looked up by target.
   */
  protected abstract MailingListRecord mailinglistRead_Impl(String strTarget) throws Throwable;



  //-------------------------------------------------------------------------------
  public void mailinglistWrite(MailingListRecord mlr) {try{mailinglistWrite_Impl(mlr);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for mailinglistWrite; receives the caller's record as is.
   */
  protected abstract void mailinglistWrite_Impl(MailingListRecord mlr) throws Throwable;
                                    


  //-------------------------------------------------------------------------------
  public final void mailMove(MailHeaderRecord mhrOld, MailHeaderRecord mhrNew) {try{mailMove_Impl(mhrOld,mhrNew);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * Receives the old and new header records in that order.
   */
  protected abstract void mailMove_Impl(MailHeaderRecord mhrOld, MailHeaderRecord mhrNew) throws Throwable;

  
  //-------------------------------------------------------------------------------
  public final void mailProcessQueueAdd(MailQueueRecord mqr){try{mailProcessQueueAdd_Impl(mqr);MPA_ServerContainer.notify_me();return;
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The wrapper calls MPA_ServerContainer.notify_me() only after this hook returns. Since that
   * call sits inside the same try, a failure in notify_me also triggers rollback() after the
   * record was added.
   */
  protected abstract void mailProcessQueueAdd_Impl(MailQueueRecord mqr) throws Throwable;         

                                    
  //-------------------------------------------------------------------------------
  public final Vector  mailProcessQueueNext(int intUpbMails) {try{return mailProcessQueueNext_Impl(intUpbMails);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for mailProcessQueueNext; the int is passed through as given.
   */
  protected abstract Vector  mailProcessQueueNext_Impl(int intUpbMails) throws Throwable;


  //-------------------------------------------------------------------------------
  public final void mailProcessQueueRemove(MailQueueRecord mqr) {try{mailProcessQueueRemove_Impl(mqr);return;
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for removing a processed entry; rolled back on failure like the add.
   */
  protected abstract void mailProcessQueueRemove_Impl(MailQueueRecord mqr) throws Throwable;
                                    

  //-------------------------------------------------------------------------------
  public final LineReader mailReadBody(MailHeaderRecord mhr) {try{return mailReadBody_Impl(mhr);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * An overload that streams the body into a POP3OutputWriter instead of returning a LineReader;
   * both share the same rollback handling.
   */
  public final void mailReadBody(MailHeaderRecord mhr, POP3OutputWriter out) {try{mailReadBody_Impl(mhr,out);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}


  
  /**
   * Hook for the LineReader form of mailReadBody.
   */
  protected abstract LineReader mailReadBody_Impl(MailHeaderRecord mhr) throws Throwable;
  /**
   * Hook for the POP3OutputWriter form; writes into the caller's writer.
   */
  protected abstract void mailReadBody_Impl(MailHeaderRecord mhr,POP3OutputWriter out) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final MailHeaderRecord mailReadHeader(String strUID) {try{return mailReadHeader_Impl(strUID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * Looked up by UID; the record is returned unchanged.
   */
  protected abstract MailHeaderRecord mailReadHeader_Impl(String strUID) throws Throwable;


  //-------------------------------------------------------------------------------
  public final void mailWriteFromString(MailHeaderRecord mhr, String strMail) {try{mailWriteFromString_Impl(mhr,strMail);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Stores a complete mail given as a String together with its header record.
   */
  protected abstract void mailWriteFromString_Impl(MailHeaderRecord mhr, String strMail) throws Throwable;



  //-------------------------------------------------------------------------------
  public final void mailWriteFromTemp(MailFilterChain mfc, MailHeaderRecord mhr, String strMail_UID) {try{mailWriteFromTemp_Impl(mfc,mhr,strMail_UID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Takes the filter chain, the header record and the UID of the temp data to store from.
   */
  protected abstract void mailWriteFromTemp_Impl(MailFilterChain mfc, MailHeaderRecord mhr, String strMail_UID) throws Throwable;
   


  //-------------------------------------------------------------------------------
  public final void mailWriteHeader(MailHeaderRecord mhr) {try{mailWriteHeader_Impl(mhr);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Returns an int, but the mailWriteHeader wrapper discards it and returns void.
   */
  protected abstract int mailWriteHeader_Impl(MailHeaderRecord mhr) throws Throwable;

   


  //-------------------------------------------------------------------------------
  public final void quotaCleanup() {try{quotaCleanup_Impl();return;
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
                                    
  /**
   * Hook for quotaCleanup; rolled back on failure, unlike cleanup().
   */
  protected abstract void quotaCleanup_Impl() throws java.lang.Throwable;

 

  //-------------------------------------------------------------------------------
  public final boolean quotaExceeded(String strUser) {try{return quotaExceeded_Impl(strUser);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * The boolean is returned unchanged; on failure the caller gets a StorageException, not false.
   */
  protected abstract boolean quotaExceeded_Impl(String strUser) throws java.lang.Throwable;

 
  //-------------------------------------------------------------------------------
  public final void rollback() {try{rollback_Impl();return;
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The rolling wrappers call rollback() before logging, so if rollback_Impl fails there, its
   * StorageException leaves the catch block first and the original throwable is never logged.
   */
  protected abstract void rollback_Impl() throws Throwable;

  

  //------------------------------------------------------------------------------- 
  public final StatisticsRecord statsGet() {try{return statsGet_Impl();
                                    }catch(Throwable T){Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for statsGet; no rollback on failure.
   */
  protected abstract StatisticsRecord statsGet_Impl() throws Throwable;
  


  //------------------------------------------------------------------------------- 
  public final void tempDelete(String strUID) {try{tempDelete_Impl(strUID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The temp wrappers roll back before logging on failure.
   */
  protected abstract void tempDelete_Impl(String strUID) throws Throwable;

  

  //------------------------------------------------------------------------------- 
  public final LineReader tempRead(String strTemp_UID) {try{return tempRead_Impl(strTemp_UID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
  
  /**
   * Returns a reader over the temp data for the given UID.
   */
  protected abstract LineReader tempRead_Impl(String strTemp_UID) throws Throwable;

  

  //------------------------------------------------------------------------------- 
  public final LineWriter tempWrite(String strUID) {try{return tempWrite_Impl(strUID);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Returns a writer for new temp data under the UID; the wrapper does not close it.
   */
  protected abstract LineWriter tempWrite_Impl(String strUID) throws Throwable;

  

  //------------------------------------------------------------------------------- 
  public final void tempWrite(String strUID,LineReader in) {try{tempWrite_Impl(strUID,in);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * The second tempWrite form copies from a LineReader instead of returning a writer.
   */
  protected abstract void tempWrite_Impl(String strUID,LineReader in) throws Throwable;


  //------------------------------------------------------------------------------- 
  @Override
  public abstract String toString();



  //-------------------------------------------------------------------------------
  public final void userDelete(String strUser)     {try{userDelete_Impl(strUser);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for userDelete; rolled back on failure.
   */
  protected abstract void userDelete_Impl(String strUser) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final UserRecord userRead(String strUser) {try{return userRead_Impl(strUser);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}
                                    
  /**
   * The licence check calls userReadAllByDomain_Impl directly and counts users as the sum of these
   * sizes over all domains.
   */
  public final Vector       userReadAllByDomain(String strDomain) {try{return userReadAllByDomain_Impl(strDomain);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for the per-domain user list.
   */
  protected abstract Vector       userReadAllByDomain_Impl(String strDomain) throws Throwable;
  /**
   * Hook for reading one user record.
   */
  protected abstract UserRecord   userRead_Impl(String strUser) throws Throwable;

                                    
  //-------------------------------------------------------------------------------
  public final void userWrite(UserRecord usr) {try{userWrite_Impl(usr);
                                    }catch(Throwable T){rollback();Configuration.logContext.write(T);throw new StorageException();}}

  /**
   * Hook for userWrite; receives the caller's record as is.
   */
  protected abstract void userWrite_Impl(UserRecord usr) throws Throwable;



  

 }
