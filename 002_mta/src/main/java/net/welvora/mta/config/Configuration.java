/*
 * Builds one shared, lazily created set of mail-server settings from the file named by
 * Constants.CONFIGFILE and exposes each value as a public field. The private constructor runs
 * readConfig, which stores a new IniManager in the static iniMgr, reads keys from the unnamed
 * section and then from named sections, saves the file if nothing was loaded, and checks the
 * postmaster setup. Reading also sets the "dns.server" system property and, when configured, the
 * JVM default time zone. dispose drops the instance so the next getConfig rereads the file.
 * getStorageManager creates the configured storage class by reflection.
 */
package net.welvora.mta.config;

import de.norvania.util.IP_Network;
import de.norvania.util.IniManager;
import de.norvania.util.LogContext;

import java.lang.reflect.Constructor;
import java.util.TimeZone;

import net.welvora.mta.storage.LicenceRecord;
import net.welvora.mta.storage.StatisticsRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.StorageRecord;
import net.welvora.mta.util.UserAlias;

/**
 * Configuration parameters
 * This is a singleton class.
 */
public class Configuration{
    /**
     * The configuration instance
     */    
    private static Configuration cfg      = null;
    
    /**
     * The IniManager
     */    
    public static  IniManager iniMgr      = null;

    /**
     * The LogContext
     */    
    public static  LogContext logContext = null;

    
    /**
     * The statistics block
     */    
    public StatisticsRecord statrec                = new StatisticsRecord();
    
    /**
     * The storage manager
     */    
    public String strStorageManager                = null;
    
    /**
     * The licence record
     */    
    public LicenceRecord lic                       = null;
    
    /**
     * The POP3 stuff
     */    
    public String strPOP3_Host                     = null;
    /**
     * The -1 and false initial values never survive construction, because the constructor always
     * runs readConfig, which overwrites every one of these fields (pop3_instances, for example,
     * becomes 5 when the key is absent).
     */
    public int intPOP3_Instances                   = -1;
    public int intPOP3_Socket_Timeout              = -1;
    public boolean blnPOP3_RoundRobin              = false;
    
    /**
     * The SMTP stuff
     */
    public String strSMTP_Host                     = null;
    public int intSMTP_Instances                   = -1;
    public int intSMTP_Socket_Timeout              = -1;
    public boolean blnSMTP_RoundRobin              = false;
    public String strSMTP_Welcome_Message          = null;
    public boolean blnSMTP_Welcome_Multiline       = false;
    public int intSMTP_Max_Recipients              = 0;
    /**
     * One string holding the method names separated by spaces, as in the default "PLAIN LOGIN
     * CRAM-MD5".
     */
    public String strSMTP_AuthMethods              = "";
    
    
    /**
     * The FWD stuff
     */
    public String strFWD_Host                      = null;
    public int intFWD_Instances                    = -1;
    public int intFWD_Socket_Timeout               = -1;
    public boolean blnFWD_RoundRobin               = false;
    public int intFWD_MaxRetries                   = -1;
    public int intFWD_RetryDelay                   = -1;
    /**
     * Filled from fwd_retry_notify as an int array; the default passed in is {2,10,100,250}.
     */
    public int[] intFWD_RetryNotify                = null;
    public int intFWD_Rescan                       = -1;
    public String strFWD_HeloHost                  = null;
    /**
     * Parsed from the fwd_no_delivery string by StorageRecord.conv_string2networks; the
     * empty-string default goes through that same conversion.
     */
    public IP_Network[] ipnFWD_NoDelivery          = null;
    public int intFWD_BounceIncludeLines           = -1;
    
    /**
     * The MPA stuff
     */
    public int intMPA_Instances                    = -1;
    public boolean blnMPA_RoundRobin               = false;

    /**
     * The Fetchmail stuff
     */
    public String strFetchmail_Host                = null;
    public int intFetchmail_Socket_Timeout         = -1;
    public int intFetchmail_JobRescan              = -1;
    
    
    /**
     * The Remoteadmin stuff
     */
    public String strRemote_Host                   = "";
    /**
     * Both are read without a default argument, unlike most keys, so the empty-string initializers
     * are replaced by whatever the two-argument getPropertyString returns.
     */
    public String strRemote_Admin_User             = "";
    public String strRemote_Admin_Pass             = "";
    
    /**
     * The Logfile stuff
     */
    public String strLogFile_Path                  = null;
    public String strLogFile_Praefix               = null;
    public String strLogFile_Suffix                = null;
    public String strLogFile_Options               = null;
    public String strLogScrn_Options               = null;
    public String strLogFile_DateFormat            = null;
    public String strLogFile_TimeFormat            = null;
    public String strLogFile_Yesterday             = null;
    public int intLogFile_Keep                     = 0;
    
    
    /**
     * The notification flags for postmaster
     */
    public boolean blnNotify_Startup               = false;
    public boolean blnNotify_Queue                 = false;
    public boolean blnNotify_OutOfServers          = false;
    
    /**
     * The name server
     */
    public String strNameServer                    = null;
    
    /**
     * Check interval for deleting
     * orphaned semaphore files
     */
    public int intSemaphoreCheck                   = 0;
    
    /**
     * Check interval for deleting
     * old mails from the mailfolder
     */
    public int intMailCleanup                      = 0;
    
    /**
     * The name of postmaster alias
     */
    public String strPostmaster_Name    = null;
    
    /**
     * Faked OS name
     */
    public String strFakedOS            = null;
    
    /**
     * Enable or disable keeping statistics
     */
    public boolean blnKeepStats         = false;
    
    /**
     * Networks to trust
     */
    public IP_Network[] ipnTrustedNetworks = null;
    
    /**
     * Check trusted networks for avscan
     */
    public boolean blnTrustedNetworksAVSCAN = false;
    
    /**
     * Trusted routers
     */
    public IP_Network[] ipnTrustedRouters = null;
    
    /**
     * Restart when the configuration changed
     */
    public boolean blnRestartWhenConfigChanged = false;
    
    /**
     * The TimeZone to set by default
     */
    public String strTimeZone = null;
    
    /**
     * The name of the box
     */
    public String strSystemName = null;
    
    /**
     * The user aliases
     */
    public String[] strAliases = null;
    
    /**
     * The smart delivery array
     */
    public String[] strAlias_SmartDelivery = null;
    
    /**
     * The Mail Import stuff
     */
    public boolean blnMailImportEnabled           = false;
    public String strMailImportPath               = "";
    public int intMailImportRescan                = 0;
    public boolean blnMailImportAVSCAN            = false;
    
    /**
     * The Mailfilters
     */
    public String[] strFilters                 = null;
    
    /**
     * Finalization stuff
     */
    public boolean blnRunFinalizersOnExit      = false;
    public boolean blnRunFinalizers            = false;
    
    /**
     * Memory check stuff
     */
    public int intMemorycheck                  = 0;
    public boolean blnMemorycheck_finalisation = false;
    public boolean blnMemorycheck_gc           = false;

    
    /**
     * RBL Stuff
     */
    public String[] strRBL_BlackList           = null;
    public String[] strRBL_WhiteList           = null;
    public String strRBL_Logfile               = null;
    
    /**
     * AVScan Stuff
     */
    public String[] strAVS_Classes             = null;
    public boolean blnAVS_scananyway           = false;
    public String strAVS_quarantine            = null;
    public String strAVS_temp                  = null;
    public boolean blnAVS_keeptemp             = false;
    public String strAVS_subjectmarker         = null;
    public int intAVS_wait                     = 0;
    
    /** 
     * Standard constructor
     *
     */
    private Configuration()
    {
        // If readConfig throws one of its RuntimeExceptions, construction fails and getConfig
        // never stores the object.
        readConfig();
    }

    /**
     * Disposes this class
     *
     */       
    public static final void dispose()
    {
        // Only the instance is cleared; iniMgr and logContext keep their values, and callers still
        // holding the old object keep its settings. The next getConfig builds a new instance and
        // rereads the file.
        Configuration.cfg = null;
    }
    
    /**
     * Returns the configuration
     *
     * @return Configuration cfg
     *
     */    
    public static final Configuration getConfig()
    {
        
        // The first call constructs the object and reads the file; later calls return the same
        // object. When construction throws, cfg stays null, so the following call tries again.
        if(Configuration.cfg==null){
            Configuration.cfg = new Configuration();
        }    
        
        return Configuration.cfg;
    }

    /**
     * Returns the storage manager
     *
     * @return StorageManager
     * @see    StorageManager
     * @throws Throwable
     *
     */    
    public static final StorageManager getStorageManager()
    throws Throwable
    {
        
        // Get the current configuration
        final Configuration cf = getConfig();
        
        // Create Instance
        final String strClass = cf.strStorageManager.trim();
        
        final Object[] objArgs = new Object[0];
        final Class[]  clsArgs = new Class[0];
        // Looks up the class named by storage_manager (default
        // net.welvora.mta.storage.file.FileStorage) after trimming, so " x.Y " becomes "x.Y", and
        // takes its public constructor with no parameters; getConstructor throws
        // NoSuchMethodException when there is none.
        final Constructor c = Class.forName(strClass).getConstructor(clsArgs);
        
        // Each call returns a new instance; the cast throws ClassCastException when the named
        // class is not a StorageManager.
        return (StorageManager) c.newInstance(objArgs);
        
    }
    
    /**
     * Returns true if the configuration was modified
     *
     * @return boolean changed
     */
    public static final boolean isModified()
    {
        // Before the first read there is no manager, so the answer is false; after dispose this
        // still reports on the last manager created, since dispose leaves iniMgr set.
        if(iniMgr==null) return false;
        return iniMgr.isModified();
    }
    
	/**
	 * Reads the configuration
	 */
    private final void readConfig()
    {
        
        // Read configuration
        lic             = new LicenceRecord();
        // The empty name selects the unnamed section, which holds every key up to the USER_ALIAS
        // switch; most reads pass a default as their last argument.
        String SECTION  = "";
        // Replaces the shared static manager on each read, so isModified afterwards refers to this
        // load.
        iniMgr          = new IniManager(Constants.CONFIGFILE);
        
        strStorageManager                  = iniMgr.getPropertyString(SECTION,"storage_manager"       ,"net.welvora.mta.storage.file.FileStorage");
        strPOP3_Host                       = iniMgr.getPropertyString(SECTION,"pop3_host"             ,"*:110" );
        intPOP3_Instances                  = iniMgr.getPropertyInt   (SECTION,"pop3_instances"        ,5       );
        intPOP3_Socket_Timeout             = iniMgr.getPropertyInt   (SECTION,"pop3_socket_timeout"   ,120     );
        blnPOP3_RoundRobin                 = iniMgr.getPropertyBoolean(SECTION,"pop3_roundrobin"      ,false   );
        
        strSMTP_Host                       = iniMgr.getPropertyString(SECTION,"smtp_host"             ,"*:25"  );
        intSMTP_Instances                  = iniMgr.getPropertyInt   (SECTION,"smtp_instances"        ,5       );
        intSMTP_Socket_Timeout             = iniMgr.getPropertyInt   (SECTION,"smtp_socket_timeout"   ,120     );
        blnSMTP_RoundRobin                 = iniMgr.getPropertyBoolean(SECTION,"smtp_roundrobin"      ,false   );
        strSMTP_Welcome_Message            = iniMgr.getPropertyString(SECTION,"smtp_welcome_message"  ,"Idiots abroad !");
        blnSMTP_Welcome_Multiline          = iniMgr.getPropertyBoolean(SECTION,"smtp_welcome_multiline",true  );
        intSMTP_Max_Recipients             = iniMgr.getPropertyInt   (SECTION,"smtp_max_recipients"   ,10      );
        strSMTP_AuthMethods                = iniMgr.getPropertyString(SECTION,"smtp_auth_methods"     ,"PLAIN LOGIN CRAM-MD5");
                        
        strFWD_Host                        = iniMgr.getPropertyString(SECTION,"fwd_host"              ,"*:25"  );
        intFWD_Instances                   = iniMgr.getPropertyInt   (SECTION,"fwd_instances"         ,5       );
        intFWD_Socket_Timeout              = iniMgr.getPropertyInt   (SECTION,"fwd_socket_timeout"    ,120     );
        blnFWD_RoundRobin                  = iniMgr.getPropertyBoolean(SECTION,"fwd_roundrobin"       ,false   );
        intFWD_MaxRetries                  = iniMgr.getPropertyInt   (SECTION,"fwd_max_retries"       ,500     );
        intFWD_RetryDelay                  = iniMgr.getPropertyInt   (SECTION,"fwd_retry_delay"       ,10      );
        intFWD_RetryNotify                 = iniMgr.getPropertyIntAsArray(SECTION,"fwd_retry_notify"  ,new int[]{2,10,100,250});
        intFWD_Rescan                      = iniMgr.getPropertyInt   (SECTION,"fwd_rescan"            ,240     );
        strFWD_HeloHost                    = iniMgr.getPropertyString(SECTION,"fwd_helo_host"         ,""      );
        ipnFWD_NoDelivery                  = StorageRecord.conv_string2networks(iniMgr.getPropertyString (SECTION,"fwd_no_delivery",""));
        intFWD_BounceIncludeLines          = iniMgr.getPropertyInt   (SECTION,"fwd_bounce_include_lines",25);
        
        intMPA_Instances                   = iniMgr.getPropertyInt   (SECTION,"mpa_instances"         ,5       );
        blnMPA_RoundRobin                  = iniMgr.getPropertyBoolean(SECTION,"mpa_roundrobin"       ,false   );
        
        strFetchmail_Host                  = iniMgr.getPropertyString(SECTION,"fetchmail_host"        ,"*"     );
        intFetchmail_Socket_Timeout        = iniMgr.getPropertyInt   (SECTION,"fetchmail_socket_timeout",120   );
        intFetchmail_JobRescan             = iniMgr.getPropertyInt   (SECTION,"fetchmail_jobrescan"   ,60     );
        
        strLogFile_Path                    = iniMgr.getPropertyString(SECTION,"logfile_path"          ,""      );
        strLogFile_Praefix                 = iniMgr.getPropertyString(SECTION,"logfile_praefix"       ,"mta_"  );
        strLogFile_Suffix                  = iniMgr.getPropertyString(SECTION,"logfile_suffix"        ,".log"  );
        strLogFile_Options                 = iniMgr.getPropertyString(SECTION,"logfile_options"       ,"#!?DMAR" );
        strLogScrn_Options                 = iniMgr.getPropertyString(SECTION,"logscrn_options"       ,"#!?DMAR" );
        strLogFile_DateFormat              = iniMgr.getPropertyString(SECTION,"logfile_dateformat"    ,"dd.MM.yyyy" );
        strLogFile_TimeFormat              = iniMgr.getPropertyString(SECTION,"logfile_timeformat"    ,"HH:mm:ss"   );
        strLogFile_Yesterday               = iniMgr.getPropertyString(SECTION,"logfile_yesterday"     ,""           );
        intLogFile_Keep                    = iniMgr.getPropertyInt   (SECTION,"logfile_keep"          ,0       );

        strRemote_Host                     = iniMgr.getPropertyString(SECTION,"remote_host"           ,"localhost:411");
        strRemote_Admin_User               = iniMgr.getPropertyString(SECTION,"remote_admin_user"     );
        strRemote_Admin_Pass               = iniMgr.getPropertyString(SECTION,"remote_admin_pass"     );
        
        blnNotify_Startup                  = iniMgr.getPropertyBoolean(SECTION,"postmaster_notify_startup"    ,true);
        blnNotify_Queue                    = iniMgr.getPropertyBoolean(SECTION,"postmaster_notify_queue"      ,true);
        blnNotify_OutOfServers             = iniMgr.getPropertyBoolean(SECTION,"postmaster_notify_outofservers",true);
        
        strNameServer                      = iniMgr.getPropertyString(SECTION,"nameserver"            ,"127.0.0.1");
        intSemaphoreCheck                  = iniMgr.getPropertyInt   (SECTION,"semaphorecheck"        ,2       );
        intMailCleanup                     = iniMgr.getPropertyInt   (SECTION,"mailcleanup"           ,60      );
        strPostmaster_Name                 = iniMgr.getPropertyString(SECTION,"postmaster_name"       ,""      );
        strFakedOS                         = iniMgr.getPropertyString(SECTION,"faked_os"              ,""      );
        blnKeepStats                       = iniMgr.getPropertyBoolean(SECTION,"keep_stats"           ,true    );
        // Trusted networks and routers go through the same string-to-network conversion as
        // fwd_no_delivery, each with an empty-string default.
        ipnTrustedNetworks                 = StorageRecord.conv_string2networks(iniMgr.getPropertyString (SECTION,"trusted_networks",""));
        blnTrustedNetworksAVSCAN           = iniMgr.getPropertyBoolean(SECTION,"trusted_networks_avscan"      ,false);
        ipnTrustedRouters                  = StorageRecord.conv_string2networks(iniMgr.getPropertyString (SECTION,"trusted_routers",""));
        blnRestartWhenConfigChanged        = iniMgr.getPropertyBoolean(SECTION,"restart_when_config_changed"  ,false);
        strTimeZone                        = iniMgr.getPropertyString(SECTION,"timezone",""         );
        strSystemName                      = iniMgr.getPropertyString(SECTION,"system_name",""         );
        
        // finalization and runfinalizersonexit fill two separate flags, and the memorycheck keys
        // default to off (0 and false).
        blnRunFinalizers                   = iniMgr.getPropertyBoolean(SECTION,"finalization"          ,false);
        blnRunFinalizersOnExit             = iniMgr.getPropertyBoolean(SECTION,"runfinalizersonexit"   ,false);
        intMemorycheck                     = iniMgr.getPropertyInt    (SECTION,"memorycheck"           ,0   );
        blnMemorycheck_finalisation   = iniMgr.getPropertyBoolean(SECTION,"memorycheck_finalization" ,false);
        blnMemorycheck_gc             = iniMgr.getPropertyBoolean(SECTION,"memorycheck_gc"          ,false);
        
                
        // From here the same variable switches section; the reads below come from USER_ALIAS,
        // MAIL_IMPORT, MAILFILTERS, RBL and AVSCAN in that order.
        SECTION                            = "USER_ALIAS";
        // Aliases use getPropertiesString, the call also used for the class, blacklist, whitelist
        // and exec keys below, while smart_delivery goes through getPropertyStringAsArray; both
        // pass an empty array as default.
        strAliases                         = iniMgr.getPropertiesString(SECTION,"alias",   new String[]{});
        strAlias_SmartDelivery             = iniMgr.getPropertyStringAsArray(SECTION,"smart_delivery", new String[]{});

        SECTION                            = "MAIL_IMPORT";
        // Mail import is on by default, reading ./import/ with a rescan value of 2 unless the
        // section says otherwise.
        blnMailImportEnabled               = iniMgr.getPropertyBoolean(SECTION,"enabled", true);
        strMailImportPath                  = iniMgr.getPropertyString (SECTION,"path", "./import/");
        intMailImportRescan                = iniMgr.getPropertyInt    (SECTION,"rescan", 2);
        blnMailImportAVSCAN                = iniMgr.getPropertyBoolean(SECTION,"avscan", false);
        
        SECTION                            = "MAILFILTERS";
        strFilters                         = iniMgr.getPropertiesString(SECTION,"class");

        SECTION                            = "RBL";
        strRBL_BlackList                   = iniMgr.getPropertiesString(SECTION,"blacklist");
        strRBL_WhiteList                   = iniMgr.getPropertiesString(SECTION,"whitelist");
        strRBL_Logfile                     = iniMgr.getPropertyString  (SECTION,"logfile"    ,""   );
        
        SECTION                            = "AVSCAN";
        strAVS_Classes                     = iniMgr.getPropertiesString(SECTION,"exec");
        blnAVS_scananyway                  = iniMgr.getPropertyBoolean (SECTION,"scan_anyway",true);
        strAVS_quarantine                  = iniMgr.getPropertyString  (SECTION,"quarantine_account","postmaster");
        strAVS_temp                        = iniMgr.getPropertyString  (SECTION,"temp_dir"   ,"$avtemp" );
        blnAVS_keeptemp                    = iniMgr.getPropertyBoolean (SECTION,"keep_temp"  ,false);
        strAVS_subjectmarker               = iniMgr.getPropertyString  (SECTION,"subject_marker"     ,"**Infected**");
        intAVS_wait                        = iniMgr.getPropertyInt     (SECTION,"wait_for_end"       ,30);
        
        // Save configuration
        if(!iniMgr.hasLoaded()) iniMgr.save();

        
        
        // Some checks
        final UserAlias ua = new UserAlias(strAliases);
        // The postmaster alias must resolve through UserAlias to at least one target; with no
        // matching alias the array is empty and construction stops with a RuntimeException.
        String[] strTargets = ua.resolve("postmaster");
        if(strTargets.length==0)
        {
             throw new RuntimeException("You must setup a 'postmaster' alias in the configuration !");
        }
        
        // postmaster_name defaults to the empty string, so leaving the key out of the file
        // triggers this exception.
        if(strPostmaster_Name.length()==0)
        {
             throw new RuntimeException("You must setup the 'postmaster_name' field in the configuration !");
        }
        
        // Makes sure "postmaster" is in the smart-delivery list, compared ignoring case:
        // {"Postmaster"} stays as is, while {"alice"} becomes {"alice","postmaster"} through the
        // copy into an array one element longer.
        boolean blnFound = false;
        for(int i = 0; i < strAlias_SmartDelivery.length; i++)
        {
            if(strAlias_SmartDelivery[i].equalsIgnoreCase("postmaster"))
            {
                blnFound = true;
                break;
            }
        }
        if(!blnFound)
        {
            final String[] strNew = new String[strAlias_SmartDelivery.length+1];
            System.arraycopy(strAlias_SmartDelivery,0,strNew,0,strAlias_SmartDelivery.length);
            strNew[strAlias_SmartDelivery.length] = "postmaster";
            strAlias_SmartDelivery = strNew;
        }
        
        System.getProperties().put ("dns.server", strNameServer);
        
        // An empty timezone keeps the current JVM default; otherwise TimeZone.getTimeZone is used,
        // which gives GMT for an ID it cannot understand, and the result becomes the default for
        // the whole process.
        if(strTimeZone.length() != 0)
        {
            TimeZone.setDefault(TimeZone.getTimeZone(strTimeZone));
        }
        
    }


}
