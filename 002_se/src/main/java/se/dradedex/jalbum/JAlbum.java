package se.dradedex.jalbum;

import java.awt.EventQueue;

import javax.swing.UIManager;

/**
 * The GUI program: opens the main window. Run it from the program folder, where the skins and
 * texts folders are.
 */
public class JAlbum {

  /**
   * The open main window, set by the frame while it builds itself. Scripts see it as "window".
   */
  public static JAlbumFrame mainFrame;

  public static boolean isMac() {
    // The os.name of macOS starts with "Mac", e.g. "Mac OS X".
    return System.getProperty("os.name").toLowerCase().startsWith("mac");
  }

  public static void main(String[] args) {
    // The look and feel chosen in the preferences takes effect from the next start.
    String laf = Config.getConfig().getNewLookAndFeel();
    // An empty value means no look and feel was chosen.
    if (laf != null && laf.length() > 0) {
      try {
        UIManager.setLookAndFeel(laf);
      } catch (Exception ex) {
        System.err.println(ex);
      }
    }
    // The look and feel is set first so the frame is built with it. The frame is built on the
    // event dispatch thread, as Swing requires.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JAlbumFrame frame = new JAlbumFrame();
        frame.pack();
        // A null component centers the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
}
