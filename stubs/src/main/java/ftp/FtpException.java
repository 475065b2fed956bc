/*
 * Stand-in for ftp.FtpException of the "FtpBean" library (not served from Maven Central): the
 * error an FTP server reply gives.
 */
package ftp;

public class FtpException extends Exception {
  public FtpException(String reply) {
    super(reply);
  }
}
