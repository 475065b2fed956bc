package se.dradedex.jalbum;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import org.jdesktop.jdic.tray.TrayIcon;

/**
 * The program's icon in the system tray while albums are shared; activating it brings the main window back.
 */
public class JAlbumTrayIcon extends TrayIcon {

  public JAlbumTrayIcon(final JAlbumFrame parent) {
    // The icon is loaded from JAlbumFrame's package. The tooltip is the window title at
    // construction.
    super(new ImageIcon(JAlbumFrame.class.getResource("smallicon.gif")), parent.getTitle());
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        parent.setVisible(true);
        // Only the iconified bit is cleared, so a maximized window comes back maximized.
        parent.setExtendedState(parent.getExtendedState() & ~Frame.ICONIFIED);
        parent.toFront();
      }
    });
  }
}
