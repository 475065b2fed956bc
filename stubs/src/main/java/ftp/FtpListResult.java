/*
 * Stand-in for ftp.FtpListResult of the "FtpBean" library (not served from Maven Central): the
 * entries of a remote directory listing, over commons-net's FTPFile.
 */
package ftp;

import org.apache.commons.net.ftp.FTPFile;

public class FtpListResult {
  private final FTPFile[] files;
  private int index = -1;

  FtpListResult(FTPFile[] files) {
    this.files = files;
  }

  /** Moves to the next entry; false when there is none left. */
  public boolean next() {
    return ++index < files.length;
  }

  public String getName() {
    return files[index].getName();
  }

  public long getSize() {
    return files[index].getSize();
  }
}
