package se.dradedex.jalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import se.dradedex.util.Debug;

/**
 * Installs skins packed as .jaskin files: zip archives holding the skin's folder.
 */
public class SkinManager {

  /**
   * Unpacks the archive into the skins folder, then lets the main window list the new skin.
   * Errors are shown, not thrown.
   */
  public void installSkin(File skinFile) {
    File skinsDir = Config.getConfig().skinsDir;
    try {
      ZipFile zip = new ZipFile(skinFile);
      try {
        for (Enumeration en = zip.entries(); en.hasMoreElements();) {
          ZipEntry entry = (ZipEntry) en.nextElement();
          File target = new File(skinsDir, entry.getName());
          if (entry.isDirectory()) {
            target.mkdirs();
            continue;
          }
          target.getParentFile().mkdirs();
          InputStream in = zip.getInputStream(entry);
          OutputStream out = new FileOutputStream(target);
          try {
            in.transferTo(out);
          } finally {
            // Both streams are closed even when the copy fails; the archive is closed by the outer
            // finally.
            out.close();
            in.close();
          }
        }
      } finally {
        zip.close();
      }
    } catch (IOException ex) {
      // Returns here, so a failed install neither rescans the skins nor reports success.
      Debug.showErrorDialog(JAlbum.mainFrame, ex);
      return;
    }
    // Without a main window the skin is unpacked and nothing is shown.
    if (JAlbum.mainFrame != null) {
      JAlbum.mainFrame.scanSkins();
      JOptionPane.showMessageDialog(JAlbum.mainFrame,
        MessageFormat.format(Msg.getString("ui.skinInstalledInfo"), skinFile.getName()));
    }
  }
}
