/*
 * Repeatedly looks up the MX hosts of one domain through the given DNS servers and appends a
 * timestamped result to mxchk_<domain>: the host count and list, a null result, or the error. The
 * loop never ends by itself and sleeps the given number of minutes between lookups.
 */
package net.welvora.mta.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import net.welvora.mta.util.Helper;
import net.welvora.mta.util.HostIP;

/**
 * test if mx-lookup failes somewhen
 */
public class MXMonitor {
  /**
   * main test method via cmd-line
   */
  public static void main(String args[]) throws Throwable {
    if (args.length != 3) {
      System.out.println("MX Resolver test");
      System.out.println("Usage: domain.tld interval_in_minutes dns_to_use,dns_to_use");
      System.out
          .println("Example: mydomain.example 15 ns1.mailhost.example,ns2.mailhost.example");
      System.out.println("Result will be written into mxchk_domain.tld");

      return;
    }

    final String strDomain = args[0];
    // Converts minutes to milliseconds, e.g. 15 gives 15 * 1000 * 60 = 900000.
    final long lngWait = (Long.parseLong(args[1]) * 1000 * 60);
    final String strDNS = args[2];

    // overwrite
    System.getProperties().put("dns.server", strDNS);

    final String strOutFile = "mxchk_" + strDomain;
    // The old log is removed once at start; each cycle then reopens it in append mode with
    // autoflush, so the file is closed while the tool sleeps.
    new File(strOutFile).delete();

    PrintWriter pw;
    Date now;
    HostIP[] hosts;

    while (true) {
      System.out.println("checking " + strDomain);
      pw = null;
      pw = new PrintWriter(new FileWriter(strOutFile, true), true);
      now = new Date();

      try {
        pw.println(now + " Checking " + strDomain);
        hosts = Helper.getMXHosts(strDomain, false);

        if (hosts != null) {
          pw.println(now + " " + hosts.length + " Hosts");
          pw.print(now + " ");

          for (int i = 0; i < hosts.length; i++) {
            pw.print(hosts[i].toString());
            pw.print(", ");
          }

          pw.println();
        } else {
          pw.println(now + " got NULL");
        }
      } catch (final Throwable t) {
        pw.println(now + " Error " + t.toString());
      }

      Helper.close(pw);

      System.out.println("sleeping");
      Thread.sleep(lngWait);
    }
  }
}
