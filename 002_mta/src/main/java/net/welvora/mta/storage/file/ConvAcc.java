/*
 * Rewrites every file in the accounting directory, named by the accdir key of filestorage.ini, so
 * that the first line gets the prefix "*," and each following line gets "I,", with every line
 * ending in CRLF. Each file is read fully into memory before it is reopened for writing. A failed
 * write stops the tool with an IOException. Each run adds the prefixes again, so a second run also
 * changes files that were already converted.
 */
package net.welvora.mta.storage.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import net.welvora.mta.util.Helper;

/**
 * this needs to be converted once
 */
public class ConvAcc {
  /**
   * read accdir config from filestorage.ini
   */
  private static final String CONFIG = "filestorage.ini";

  /**
   * main method
   */
  public static void main(String args[]) throws Throwable {
    final Properties prpConfig = new Properties();
    // The default is set before load, so an accdir in the file overrides it; if the file cannot be
    // opened or parsed, the tool aborts before touching any file.
    prpConfig.put("accdir", "./accounting/");

    InputStream in = null;

    try {
      in = new FileInputStream(ConvAcc.CONFIG);
      prpConfig.load(in);
    } catch (final Throwable t) {
      System.out.println(ConvAcc.CONFIG + " not found, abort");

      return;
    } finally {
      Helper.close(in);
    }

    String strAccDir = Helper.platformPath(prpConfig.getProperty("accdir"));

    if (!strAccDir.endsWith(File.separator)) {
      strAccDir += File.separator;
    }

    // make sure dir exist
    (new File(strAccDir)).mkdirs();

    final File flDir = new File(strAccDir);
    final String[] strFiles = flDir.list();

    String strBuffer;

    File flAcc;

    for (int i = 0; i < strFiles.length; i++) {
      flAcc = new File(strAccDir, strFiles[i]);

      // vector for read data
      final Vector lines = new Vector(100);
      System.out.print(flAcc.toString() + " read, ");

      final BufferedReader br = new BufferedReader(new FileReader(flAcc));

      strBuffer = null;

      while ((strBuffer = br.readLine()) != null) {
        lines.addElement(strBuffer);
      }

      br.close();

      // write back
      System.out.print("write, ");

      // FileWriter truncates the file when it opens it, which is why all lines were collected
      // first.
      final PrintWriter pw = new PrintWriter(new FileWriter(flAcc));

      for (int j = 0; j < lines.size(); j++) {
        strBuffer = (String) lines.elementAt(j);

        if (j == 0) {
          // For example a file with the lines "a" and "b" becomes "*,a" and "I,b".
          pw.print("*," + strBuffer + "\r\n");
        } else {
          pw.print("I," + strBuffer + "\r\n");
        }
      }

      pw.flush();
      pw.close();
      // PrintWriter keeps write errors to itself, e.g. a full disk; they stop the tool here.
      if (pw.checkError()) {
        throw new IOException(flAcc + " not written");
      }

      System.out.println(" converted !");
    }
  }
}
