package net.welvora.mta.main;

import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.KickForwarder;
import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.util.Helper;

/**
 * <hr><b>Description :</b><br>
 * Concrete implementation of an instance container for FWD instances, it runs in
 * a separate thread and calls the corresponding {@link FWD_ServerInstance}
 * to do its work
 */
public class FWD_ServerContainer extends ServerContainer implements MTAEventListener
{
    /** Locking object for registering state or receiving notifications */
    private static LockObject objLock = null;
    
    /** Database manager */
    protected StorageManager smManager = null;
    
    /**
     * Create the instance
     * @throws Throwable If an error occured
     */
    public FWD_ServerContainer()
    throws Throwable
    {
        super("FWD");
        setThreadName("FWD-Container");
        init();
        resetThreadName();
    }
    
    /**
     * Clear up and dispose all sub objects
     */
    public void dispose()
    {
        setThreadName();
        // Cleared before the lock is notified, so a run loop woken here sees the flag and leaves.
        super.blnIsRunning = false;
        if (objLock!=null)
        {
            objLock.lo_notify();
            objLock.dispose();
            // The lock is static and is created again by run().
            objLock = null;
        }
        super.dispose();
        if (smManager!=null)
            smManager.dispose();
        resetThreadName();
    }
    
    /**
     * Initialize the container and add all instances to the instance list
     * You don't need to call this (it's already called by constructors)
     * @return True if initializing
     * @throws Throwable If an error occured
     */
    protected boolean init()
    throws Throwable
    {
        if (super.init()==false)
            return false;
        MTAEventQueue.addListener(this);
        FWD_ServerInstance si;
        try
        {
            for (int i=0; i<super.intInstances; i++)
            {
                // Instance IDs start at 1, e.g. the first of 3 instances gets the container name
                // plus Helper.buildID(1, 3).
                si = new FWD_ServerInstance(super.strContainerName + " " +
                        Helper.buildID(i+1, super.intInstances));
                addInstance(si);
            }
        }
        catch (InitializationException ie)
        {
            // Any failure while creating instances disposes the container and surfaces as a new
            // InitializationException. Only unexpected errors are logged with their cause.
            dispose();
            throw new InitializationException();
        }
        catch (Throwable t)
        {
            Configuration.logContext.write(
                    "? Unhandled exception during creating instances", t);
            dispose();
            throw new InitializationException();
        }
        smManager = Configuration.getStorageManager();
        // Runs after the storage manager is set, because the run loop uses it right away.
        kickThread();
        Configuration.logContext.write(
                "# Created " + String.valueOf(intInstances) +
                " FWD instances");
        return true;
    }
    
    /**
     * Queue handler, will receive queue events and forward handling
     * to corresponding internal handlers
     * @param e The event to be processed. The inherited
     * class must know how to handle this
     */
    public void mtaEvent(MTAEvent e)
    {
        if (e instanceof KickForwarder)
        {
            // Wakes the run loop early from its rescan or free-instance wait. Before run() and
            // after dispose() there is no lock and nothing to wake; run() scans at once anyway.
            LockObject lo = objLock;
            if (lo!=null)
                lo.lo_notify();
            return;
        }
    }
    
    /**
     * Method to executed threaded by this class.
     * Uses the super methods, looks for available
     * instances and distributes the messages to be sent.
     * Several {@link FWD_ServerInstance}s can be running
     * in parallel to accomplish this task
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        objLock = new LockObject();
        super.blnIsRunning = true;
        // notify waiting thread
        super.loThreadStarted.lo_notify();
        // iterate while container status is intended to run
        while (super.blnIsRunning)
        {
            // Starts empty so that a failed scan dispatches nothing and falls through to the wait.
            Vector<MailHeaderRecord> vecMessages =
                    new Vector<MailHeaderRecord>(0);
            // get messages to forward
            try
            {
                int intFreeInstances = getFreeInstanceCount();
                Configuration.logContext.write(
                        "D Scanning for outgoing mails [" +
                        intFreeInstances + " free FWD instances]");
                // Requests at most one header per free instance, so every returned mail can
                // normally get an instance.
                vecMessages = smManager.mailGetHeadersToSend(
                        intFreeInstances, super.cnf.intFWD_RetryDelay);
                Configuration.logContext.write("# " + vecMessages.size() +
                        " mails to forward");
            }
            catch (Throwable t)
            {
                Configuration.logContext.write(
                        "? Error getting mails to forward/" +
                        "instances count ", t);
            }
            // start delivery process for these messages
            MailHeaderRecord mhr;
            FWD_ServerInstance si;
            boolean blnOutOfServers = false;
            for (int i=0; i<vecMessages.size(); i++)
            {
                mhr = vecMessages.elementAt(i);
                try
                {
                    si = (FWD_ServerInstance)getFreeInstance();
                    if (si!=null)
                    {
                        // The lock flag and its timestamp are written and committed before the
                        // instance is kicked, so the stored header already shows the mail as
                        // locked when work starts.
                        mhr.setMailLocked(true);
                        mhr.setMailLockedTimestamp(TimeFactory.getTime());
                        smManager.mailWriteHeader(mhr);
                        smManager.commit();
                        Configuration.logContext.write(
                                "D Kick FWD instance for " + mhr.toString());
                        si.kickInstance(mhr);
                    }
                    else // no free instances found
                    {
                        // Leaves the remaining headers for a later scan.
                        blnOutOfServers = true;
                        break;
                    }
                }
                catch (Throwable t)
                {
                    // A failure on one mail is logged and the loop goes on with the next one.
                    Configuration.logContext.write(
                            "? Error processing outgoing mail " +
                            mhr.getUID(), t);
                }
            }
            // wait for next queue run
            try
            {
                if (!blnOutOfServers)
                {
                    Configuration.logContext.write(
                            "D Waiting " + cnf.intFWD_Rescan +
                            " seconds or instance kick for rescan");
                    // The setting is in seconds, e.g. 60 gives a 60000 ms wait, unless a
                    // KickForwarder event comes first.
                    objLock.lo_wait(cnf.intFWD_Rescan * 1000);
                }
                else // wait until all instances are free again
                  while (getFreeInstanceCount()<getInstanceCount())
                  {
                    Configuration.logContext.write(
                            "D Waiting for a free instance");
                    objLock.lo_wait(5000);
                  }
            }
            catch (Throwable t)
            {
                Configuration.logContext.write(
                        "? Error waiting for next queue run", t);
            }
        }
    }
}
