/*
 * Stand-in for edu.stanford.ejalbert.BrowserLauncher (Eric Albert's BrowserLauncher), which is not
 * served from Maven Central. Only the calls the program makes, handed on to java.awt.Desktop.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class BrowserLauncher {
  /**
   * Opens a web address in the desktop's browser.
   * @throws IOException if there is no browser or the address is malformed
   */
  public static void openURL(String url) throws IOException {
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }

  /**
   * Opens a local file or folder with the desktop's application for it.
   * @throws IOException if the file is missing or nothing can open it
   */
  public static void openLocal(File file) throws IOException {
    try {
      Desktop.getDesktop().open(file);
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }
}
