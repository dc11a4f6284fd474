package net.welvora.mta.storage.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import net.welvora.mta.util.Helper;

/**
 * this needs to be converted once, renames the keydata files to hex-coded names
 */
public class ConvSpam {
  /**
   * read keydatadir config from filestorage.ini
   */
  private static final String CONFIG = "filestorage.ini";

  /**
   * convert an string into hexasciicoded string
   * 
   * @param s
   *          string to convert like "#âdef"
   * @return hexasciified-string, like "#23-e2-64-65-66"
   */
  private static String ascii2hex(String s) {
    // Each char becomes its hex code with no padding, joined by "-". For example, "#ab" gives
    // "23-61-62", a tab gives "9", and "" gives "".
    final StringBuffer strb = new StringBuffer();

    for (int i = 0; i < s.length(); i++) {
      strb.append(Integer.toHexString(s.charAt(i)));
      strb.append("-");
    }

    // drop the trailing separator
    if (strb.length() > 0) {
      strb.setLength(strb.length() - 1);
    }

    return strb.toString();
  }

  /**
   * main method
   */
  public static void main(String args[]) throws Throwable {
    // Used when filestorage.ini has no "keydatadir" entry.
    final Properties prpConfig = new Properties();
    prpConfig.put("keydatadir", "./misc/");

    InputStream in = null;

    // If the config can't be opened or parsed, nothing is renamed.
    try {
      in = new FileInputStream(ConvSpam.CONFIG);
      prpConfig.load(in);
    } catch (final Throwable t) {
      System.out.println(ConvSpam.CONFIG + " not found, abort");

      return;
    } finally {
      Helper.close(in);
    }

    String strDir = Helper.platformPath(prpConfig.getProperty("keydatadir"));

    if (!strDir.endsWith(File.separator)) {
      strDir += File.separator;
    }

    // make sure dir exist
    (new File(strDir)).mkdirs();

    final File flDir = new File(strDir);
    final String[] strFiles = flDir.list();

    String name;
    File flOld;
    File flNew;
    int firstHash;
    int secondHash;
    boolean blnFailed = false;

    for (int i = 0; i < strFiles.length; i++) {
      name = strFiles[i];
      flOld = new File(strDir, name);
      // Names with fewer than two '#' are left unchanged.
      firstHash = name.indexOf("#") + 1; // 0 if not found

      if (firstHash == 0) {
        continue;
      }

      secondHash = name.indexOf("#", firstHash) + 1;

      if (secondHash == 0) {
        continue;
      }

      // Everything up to and including the second '#' is kept, and the rest is hex-coded. For
      // example, "x#y#ab" becomes "x#y#61-62". A second run would encode the hex part again.
      flNew = new File(strDir,
          (name.substring(0, secondHash)) + ConvSpam.ascii2hex(name.substring(secondHash)));

      if (!flOld.renameTo(flNew)) {
        System.out.println(flOld + " not renamed to " + flNew);
        blnFailed = true;
      }
    }

    System.out.println(blnFailed ? "not all converted !" : "converted !");
  }
}
