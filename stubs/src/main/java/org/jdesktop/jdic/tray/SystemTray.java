/*
 * Stand-in for org.jdesktop.jdic.tray.SystemTray of JDIC (JDesktop Integration Components 0.9.x,
 * not on Maven Central, needs native libraries), over java.awt.SystemTray.
 */
package org.jdesktop.jdic.tray;

/**
 * The desktop's system tray.
 */
public class SystemTray {

  private static SystemTray defaultTray;

  private java.awt.SystemTray tray;

  private SystemTray(java.awt.SystemTray tray) {
    this.tray = tray;
  }

  /**
   * @throws UnsupportedOperationException if the desktop has no system tray
   */
  public static synchronized SystemTray getDefaultSystemTray() {
    if (defaultTray == null) {
      if (!java.awt.SystemTray.isSupported()) {
        throw new UnsupportedOperationException("The desktop has no system tray");
      }
      defaultTray = new SystemTray(java.awt.SystemTray.getSystemTray());
    }
    return defaultTray;
  }

  public void addTrayIcon(TrayIcon trayIcon) {
    try {
      tray.add(trayIcon.awtIcon);
    }
    catch (java.awt.AWTException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public void removeTrayIcon(TrayIcon trayIcon) {
    tray.remove(trayIcon.awtIcon);
  }
}
