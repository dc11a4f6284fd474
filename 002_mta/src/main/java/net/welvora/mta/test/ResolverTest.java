package net.welvora.mta.test;

import java.net.InetAddress;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.HostIP;

/**
 * test the nslookup funktions of Helper
 */
public class ResolverTest {
  /**
   * main test method via cmd-line
   */
  public static void main(String args[]) throws Throwable {
    // load config initial
    Configuration.getConfig();

    // A bracketed address literal is passed where a domain goes.
    final HostIP[] hosts = Helper.getMXHosts("[203.0.113.123]", true);

    for (int i = 0; i < hosts.length; i++) {
      // Each entry is resolved by both IP and host name so the two can be compared.
      System.out.println(hosts[i].toString() + " ... " + InetAddress.getByName(hosts[i].strIP)
          + " / " + InetAddress.getByName(hosts[i].strHost));
    }
  }
}
