/*
 * Stand-in for ftp.FtpBean of the "FtpBean" library (not served from Maven Central). Only the calls
 * the program makes, handed on to commons-net's FTPClient.
 */
package ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpBean {
  private FTPClient client = new FTPClient();
  private int port = FTP.DEFAULT_PORT;
  private boolean passive;

  /** The port ftpConnect uses; 21 by default. */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Connects to the server and logs in.
   * @throws FtpException with the server's reply when it refuses the connection or the login
   */
  public void ftpConnect(String server, String user, String password) throws IOException, FtpException {
    client.connect(server, port);
    if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
      String reply = client.getReplyString();
      client.disconnect();
      throw new FtpException(reply);
    }
    if (!client.login(user, password))
      throw new FtpException(client.getReplyString());
    if (passive)
      client.enterLocalPassiveMode();
  }

  /** Passive mode data connections (opened by the client), from the next ftpConnect on. */
  public void setPassiveModeTransfer(boolean passive) {
    this.passive = passive;
  }

  /**
   * Sends a local file in binary mode.
   * @throws FtpException with the server's reply when it refuses the file
   */
  public void putBinaryFile(String localFile, String remoteFile) throws IOException, FtpException {
    client.setFileType(FTP.BINARY_FILE_TYPE);
    InputStream in = new FileInputStream(localFile);
    try {
      if (!client.storeFile(remoteFile, in))
        throw new FtpException(client.getReplyString());
    } finally {
      in.close();
    }
  }

  /** The entries of the current remote directory. */
  public FtpListResult getDirectoryContent() throws IOException, FtpException {
    return new FtpListResult(client.listFiles());
  }

  /**
   * Changes the remote directory.
   * @throws FtpException with the server's reply, e.g. when the directory does not exist
   */
  public void setDirectory(String dir) throws IOException, FtpException {
    if (!client.changeWorkingDirectory(dir))
      throw new FtpException(client.getReplyString());
  }

  /**
   * Creates a remote directory.
   * @throws FtpException with the server's reply when it can't be made
   */
  public void makeDirectory(String dir) throws IOException, FtpException {
    if (!client.makeDirectory(dir))
      throw new FtpException(client.getReplyString());
  }

  /**
   * Logs out and disconnects; does nothing when not connected.
   */
  public void close() throws IOException, FtpException {
    if (!client.isConnected())
      return;
    try {
      client.logout();
    } finally {
      client.disconnect();
    }
  }
}
