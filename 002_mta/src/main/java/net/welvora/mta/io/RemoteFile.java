package net.welvora.mta.io;

import java.io.File;
import java.io.Serializable;

/**
 * ein File holen kann das lokale Filesystem nicht - somit ist es
 * recht leicht das File ueber ein RMINetworkFS zu holen und als
 * temp file zu speichern.
 * <p>
 * RemoteFile wird auf dem Server erzeugt und so wird dem Client
 * (voraussetzung ist naturlich, das er das Objekt unterstuetzt)
 * ermoeglicht, ein File sozusagen halbwegs lokal bearbeiten
 * zu koennen
 */
public class RemoteFile implements Serializable {

  /**
   * Transient, so only the values copied by init() travel when the object is serialized.
   */
  private transient File fl = null;

  private static final String separator = System.getProperty("file.separator");
  /**
   * Static, so after deserialization these reflect the receiving JVM, not the one that built the
   * object.
   */
  public static final char separatorChar = separator.charAt(0);
  public static final String pathSeparator = System.getProperty("path.separator");
  public static final char pathSeparatorChar = pathSeparator.charAt(0);

  private boolean blnCanRead;
  private boolean blnCanWrite;
  private boolean blnExists;
  private String strAbsolutePath;
  private String strName;
  private String strParent;
  private String strPath;
  private boolean blnIsAbsolute;
  private boolean blnIsDirectory;
  private boolean blnIsFile;
  private long lngLastModified;
  private long lngLength;


  public RemoteFile(String strPath) {
    fl = new File(strPath);
    init();
  }


  public RemoteFile(String strPath, String strFile) {
    fl = new File(strPath, strFile);
    init();
  }


  public boolean canRead() {
    return blnCanRead;
  }


  public boolean canWrite() {
    return blnCanWrite;
  }


  public boolean exists() {
    return blnExists;
  }


  public String getAbsolutePath() {
    return strAbsolutePath;
  }


  public String getName() {
    return strName;
  }


  public String getParent() {
    return strParent;
  }


  public String getPath() {
    return strPath;
  }


  /**
   * Runs once per constructor, so the values are a snapshot that does not follow later changes on
   * disk. A missing file reports 0 for length and lastModified, and getParent may be null.
   */
  private void init() {
    blnCanRead = fl.canRead();
    blnCanWrite = fl.canWrite();
    blnExists = fl.exists();
    strAbsolutePath = fl.getAbsolutePath();
    strName = fl.getName();
    strParent = fl.getParent();
    strPath = fl.getPath();
    blnIsAbsolute = fl.isAbsolute();
    blnIsDirectory = fl.isDirectory();
    blnIsFile = fl.isFile();
    lngLastModified = fl.lastModified();
    lngLength = fl.length();
  }


  public boolean isAbsolute() {
    return blnIsAbsolute;
  }


  public boolean isDirectory() {
    return blnIsDirectory;
  }


  public boolean isFile() {
    return blnIsFile;
  }


  public long lastModified() {
    return lngLastModified;
  }


  public long length() {
    return lngLength;
  }


  public String toString() {
    return getPath();
  }

}
