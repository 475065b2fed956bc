/*
 * Stand-in for com.incors.plaf.alloy.AlloyLookAndFeel (the commercial INCORS Alloy look and feel,
 * not to be had). A working look and feel built on Metal, plus the static updateAllUIs the
 * preferences call after a change of look and feel.
 */
package com.incors.plaf.alloy;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class AlloyLookAndFeel extends MetalLookAndFeel {
  public String getName() {
    return "Alloy";
  }

  public String getID() {
    return "Alloy";
  }

  public String getDescription() {
    return "Alloy look and feel (stand-in based on Metal)";
  }

  /**
   * Applies the current look and feel to every open window.
   */
  public static void updateAllUIs() {
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
      SwingUtilities.updateComponentTreeUI(windows[i]);
  }
}
