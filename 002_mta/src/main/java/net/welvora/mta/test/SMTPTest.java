package net.welvora.mta.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * some quick tests for the SMTP functions
 * 
 */
public class SMTPTest {
  /**
   * read reply lines up to the last line of a (multiline) reply
   */
  public static void clear(BufferedReader br) throws Throwable {
    String line = null;

    // The 4th char is '-' on continuation lines and ' ' on the last one. For example, "250-x"
    // continues and "250 OK" ends the reply.
    do {
      line = br.readLine();
    } while (line.charAt(3) != ' ');
  }

  /**
   * main test method via cmd-line
   */
  public static void main(String args[]) throws Throwable {
    final Socket sok = new Socket("127.0.0.1", 25);
    final PrintWriter pw = new PrintWriter(sok.getOutputStream(), true);
    final BufferedReader br = new BufferedReader(new InputStreamReader(sok.getInputStream()));

    // The greeting is consumed before the first command. No HELO is sent.
    clear(br);

    pw.println("mail from:<test@mailhost.example>");
    clear(br);
    pw.println("rcpt to:<test@mailhost.example>");
    clear(br);
    pw.println("data");
    clear(br);
    pw.println("from: testsystem");
    pw.println("to: testsystem");
    pw.println("subject: test");
    // One header carries a trailing "*" and the next has octets above 255.
    pw.println("X-Routed-IP: 203.0.113.123 *");
    pw.println("X-Routed-IP: 321.321.321.321");
    pw.println("");
    pw.println("body");
    pw.println(".");
    clear(br);
    sok.close();
  }
}
