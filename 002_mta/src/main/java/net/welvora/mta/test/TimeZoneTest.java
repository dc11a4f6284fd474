/*
 * Sets the JVM default time zone from the command-line ID and prints the current time with it.
 */
package net.welvora.mta.test;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneTest {
  public static void main(String args[]) {
    if (args.length == 0) {
      System.out.println();
      System.out.println("Usage: TimeZoneTest timezone");
      System.out.println("docs/timezones.txt contains all known timezonecodes");

      return;
    }

    // The ID is taken as given, since IDs are case-sensitive. TimeZone.getTimeZone returns GMT
    // for an unknown ID.
    final String strTZ = args[0];

    final TimeZone tz = TimeZone.getTimeZone(strTZ);
    System.out.println("Timezone found: " + tz.toString());
    // Both the date's toString and the date-time format below use the default zone, so each output
    // line shows the time in the chosen zone.
    TimeZone.setDefault(tz);

    final DateFormat sdf = DateFormat.getDateTimeInstance();
    final Date d = new Date(System.currentTimeMillis());
    System.out.println("Date unformatted: " + d.toString());
    System.out.println("Date formatted  : " + sdf.format(d));
  }
}
