/*
 * Holds fixed product identity strings, the configuration file name and line-ending constants, all
 * implicitly public, static and final.
 */
package net.welvora.mta.config;

/**
 * Collection of constants
 */

public interface Constants 
{
    final static String VERSION                        = "2.80";
    final static long   DATE                           = 32004L;
    final static String PRODUCT_NAME                   = "WelvoRa::MTA";
    final static String INFOSTRING                     = "X-WelvoRa-Info: ";
    final static String HEADER_PLACEHOLDER             = "X-PLACEHOLDER";
    /**
     * Name of the INI file that Configuration.readConfig passes to IniManager.
     */
    final static String CONFIGFILE                     = "zt_mta.ini";
    
    /**
     * Built once when the interface initializes, joining its lines with the platform's line
     * separator, so the text differs between Windows and Unix.
     */
    final static String COPYRIGHT   =  new StringBuffer( "(C) 1995-2002 Example Author")
                                      .append(System.getProperty("line.separator"))
                                      .append("(C) 2003-2007 Example Company")
                                      .append(System.getProperty("line.separator"))
                                      .append("Example Street 1, 00000 Exampletown")
                                      .append(System.getProperty("line.separator"))
                                      .append("E-Mail: info@mail.example").toString();

    public static final String CRLF = "\r\n";    

}
