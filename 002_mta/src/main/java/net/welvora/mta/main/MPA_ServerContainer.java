/*
 * Dispatches queued mails to a pool of MPA_ServerInstance workers. init creates intInstances
 * instances and starts the container thread. run() waits while no instance is free, asks storage
 * for at most as many queued records as there are free instances, and hands them out one by one.
 * The lock and storage connection are static, so notify_me can wake the running loop, and dispose
 * clears both.
 */
package net.welvora.mta.main;

import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;

import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.util.Helper;

public class MPA_ServerContainer extends ServerContainer
{
	private static LockObject		objLock		=	null;
	private	static StorageManager	smManager	=	null;

    public MPA_ServerContainer () throws Throwable
    {		
		super ("MPA");
		setThreadName ("MPA-Container");
		init ();
		resetThreadName ();
	}

	public void dispose ()
	{
		setThreadName ();
		blnIsRunning	=	false;
		if (objLock != null)
		{
			objLock.lo_notify ();
			objLock.dispose ();
			objLock	=	null;
		}

		if (smManager != null)
		{
			smManager.dispose ();
			smManager	=	null;
		}
		super.dispose ();
		resetThreadName ();
	}

	protected boolean init () throws Throwable
	{
		if (super.init () == false)	return false;
		smManager		=	Configuration.getStorageManager ();
		int						i		=	0;
		try
		{
			// If creating any instance fails, the container is disposed and an
			// InitializationException is thrown, so no half-built container is returned.
			while (i < intInstances)
			{
				MPA_ServerInstance		si		=	new MPA_ServerInstance (
															strContainerName + " " +
															Helper.buildID (i + 1,intInstances));
				addInstance (si);
				i++;
			}
		}
		catch (InitializationException e)
		{
			dispose ();
			throw new InitializationException ();
		}
		catch (Throwable t)
		{
			Configuration.logContext.write ("? Unhandled exception during creating instances",t);
			dispose ();
			throw new InitializationException ();
		}
		kickThread ();
		Configuration.logContext.write ("# Created " + String.valueOf (intInstances) + " MPA instances");
		return true;
	}

	/**
	 * Wakes run() if it is active: objLock is null before run() creates it and after dispose, and
	 * run() reads the queue at once when it starts.
	 */
	public static void notify_me ()
	{
		LockObject		lo		=	objLock;
		if (lo != null)	lo.lo_notify ();
	}

	public void run ()
	{
		objLock		=	new LockObject ();
		blnIsRunning	=	true;
		// Signalled only after objLock and the running flag are set.
		loThreadStarted.lo_notify ();
		while (blnIsRunning)
		{
			while ((getFreeInstanceCount () == 0) && (blnIsRunning))
			{
				objLock.lo_wait (500);
			}
			if (blnIsRunning == false) break;

			Vector				vecMQR		=	smManager.mailProcessQueueNext (getFreeInstanceCount ());
			// With nothing queued, the loop waits on objLock until notify_me or dispose wakes it.
			if (vecMQR.size () == 0)	objLock.lo_wait (0);
			if (blnIsRunning == false) break;

			while ((vecMQR.size () > 0) && (blnIsRunning))
			{
				MPA_ServerInstance			si		=	(MPA_ServerInstance) getFreeInstance ();
				// No free instance: the same record is retried after up to 500 ms.
				if (si == null)
				{
					objLock.lo_wait (500);
				}
				else
				{
					MailQueueRecord			mqr		=	(MailQueueRecord) vecMQR.elementAt (0);
					si.kickInstance (mqr);
					vecMQR.removeElementAt (0);
				}
			}
		}
	}
}
