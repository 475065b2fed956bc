/*
 * Stand-in for org.jdesktop.jdic.tray.TrayIcon of JDIC (JDesktop Integration Components 0.9.x,
 * not on Maven Central, needs native libraries), over java.awt.TrayIcon.
 */
package org.jdesktop.jdic.tray;

import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * An icon in the system tray, with a caption and balloon messages.
 */
public class TrayIcon {

  /** java.awt message types by JDIC's message type number (0 info, 1 error, 2 warning, 3 none). */
  private static final java.awt.TrayIcon.MessageType[] MESSAGE_TYPES = {java.awt.TrayIcon.MessageType.INFO,
    java.awt.TrayIcon.MessageType.ERROR, java.awt.TrayIcon.MessageType.WARNING, java.awt.TrayIcon.MessageType.NONE};

  final java.awt.TrayIcon awtIcon;

  public TrayIcon(Icon icon, String caption) {
    BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                                            BufferedImage.TYPE_INT_ARGB);
    icon.paintIcon(null, image.getGraphics(), 0, 0);
    awtIcon = new java.awt.TrayIcon(image, caption);
    awtIcon.setImageAutoSize(true);
  }

  /** Listens to a double click (or the platform's action gesture) on the icon. */
  public void addActionListener(ActionListener l) {
    awtIcon.addActionListener(l);
  }

  public void displayMessage(String caption, String text, int type) {
    awtIcon.displayMessage(caption, text, MESSAGE_TYPES[type]);
  }
}
