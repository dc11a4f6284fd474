/*
 * Implements the storage manager's admin, file, log and statistics hooks by acting directly on
 * local state. Admin actions post an event to MTAEventQueue. File actions convert the path with
 * Helper.platformPath and work on the local file system. Log lines and statistics are read from
 * the shared configuration.
 */
package net.welvora.mta.storage;

import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.ForceFetchmailEvent;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.event.RestartEvent;
import net.welvora.mta.event.RestartFullyEvent;
import net.welvora.mta.event.ShutdownEvent;
import net.welvora.mta.io.RemoteFile;
import net.welvora.mta.util.Helper;

public abstract class LocalStorageManager extends StorageManager
{
	protected void adminForceFetchmail_Impl() throws IOException
	{
		MTAEventQueue.postEvent( new ForceFetchmailEvent() );
	}
	
	protected void adminFullRestart_Impl() throws IOException
	{
		MTAEventQueue.postEvent( new RestartFullyEvent() );
	}
	
	protected void adminRestart_Impl() throws IOException
	{
		MTAEventQueue.postEvent( new RestartEvent() );
	}
	
	protected void adminShutdown_Impl() throws IOException
	{
		MTAEventQueue.postEvent( new ShutdownEvent() );
	}
	
	protected void fileDelete_Impl( String strRemotePath ) throws Throwable
	{
		strRemotePath = Helper.platformPath( strRemotePath );		
		new File( strRemotePath ).delete();
	}

	protected RemoteFile fileGet_Impl( String strRemotePath ) throws Throwable
	{
		strRemotePath = Helper.platformPath( strRemotePath );
		return( new RemoteFile( strRemotePath ) );
	}

	/**
	 * File.list returns null when the path is not a directory or cannot be read, and that null is
	 * turned into FileNotFoundException; an empty directory gives an empty array.
	 */
	protected RemoteFile[] fileList_Impl( String strRemotePath ) throws Throwable
	{
		strRemotePath = Helper.platformPath( strRemotePath );
		File dir = new File( strRemotePath );
		String astrNames[] = dir.list();
		if( astrNames == null ) throw new FileNotFoundException( strRemotePath + " is no directory" );
		RemoteFile files[] = new RemoteFile[ astrNames.length ];
		
		for( int i = 0; i < astrNames.length; i++ ) {
			files[ i ] = new RemoteFile( strRemotePath, astrNames[ i ] );
		}
		
		return( files );
	}

	/**
	 * Copies in 1024-byte chunks and flushes out; it closes the file it opened but leaves out open
	 * for the caller.
	 */
	protected void fileLoad_Impl( String strRemotePath, OutputStream out ) throws Throwable
	{
		strRemotePath = Helper.platformPath( strRemotePath );
		FileInputStream in = new FileInputStream( strRemotePath );
		try {
			byte[] buffer = new byte[ 1024 ];
			int intRead = 0;
			while( ( intRead = in.read( buffer ) ) != -1 ) {
				out.write( buffer, 0, intRead );
			}
			out.flush();
		} finally {
			in.close();
		}
	}
	
	protected void fileSave_Impl( String strRemotePath, InputStream in ) throws Throwable
	{
		strRemotePath = Helper.platformPath( strRemotePath );
		// FileOutputStream creates the file or truncates an existing one; the input stream is read
		// to its end but not closed.
		FileOutputStream out = new FileOutputStream( strRemotePath );
		try {
			byte[] buffer = new byte[ 1024 ];
			int intRead = 0;
			while( ( intRead = in.read( buffer ) ) != -1 ) {
				out.write( buffer, 0, intRead );
			}
			out.flush();
		} finally {
			out.close();
		}
	}
	
	protected String[] logGet_Impl() throws Throwable
	{
		return( Configuration.logContext.getLogBuffer() );
	}

	protected StatisticsRecord statsGet_Impl() throws Throwable
	{
		// Stamps the current time into the shared statistics record and returns that same object,
		// not a copy.
		cnf.statrec.lngTimeCurrent = TimeFactory.getTime();
		return( cnf.statrec );
	}
}
