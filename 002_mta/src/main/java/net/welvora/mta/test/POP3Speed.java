/*
 * Logs into the POP3 server on localhost port 110, retrieves message 1 and prints how long the
 * transfer and logout took and the resulting rate. The single reply line of each command is
 * echoed.
 */
package net.welvora.mta.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import net.welvora.mta.util.Helper;

/**
 * test speed of pop3 in Multi-MTA, retrieve test-mail 1 and measure the throughput
 */
public class POP3Speed {
  /**
   * main
   */
  public static void main(String args[]) throws Throwable {
    final Socket sok = new Socket("localhost", 110);
    final PrintWriter pw = new PrintWriter(sok.getOutputStream(), true);
    final BufferedReader br = new BufferedReader(new InputStreamReader(sok.getInputStream()));

    System.out.println(br.readLine());

    pw.println("user test@mailhost.example");
    System.out.println(br.readLine());
    pw.println("pass test");
    System.out.println(br.readLine());
    pw.println("retr 1");
    System.out.println(br.readLine());

    String strBuffer = "";
    long lngTimer = System.currentTimeMillis();
    long lngBytes = 0;

    // Only line characters are counted, not line terminators; lines under 10 characters, such as
    // the closing ".", are echoed.
    do {
      strBuffer = br.readLine();
      lngBytes += strBuffer.length();

      if (strBuffer.length() < 10) {
        System.out.println(strBuffer);
      }
    } while (!strBuffer.equals("."));

    pw.println("quit");
    System.out.println(br.readLine());

    Helper.close(sok);

    lngTimer = System.currentTimeMillis() - lngTimer;

    // Math.max guards against a zero interval, and the integer division comes first, e.g. 500000
    // bytes in 250 ms gives 2000 * 1000 = 2000000 bytes per second.
    System.out.println(lngTimer + " msec, " + Helper.formatMemoryString(lngBytes / Math.max(lngTimer, 1) * 1000)
        + "/s");
  }
}
