package se.dradedex.component.buttonbar;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * A pane showing one of several panels, chosen by a bar of buttons (tabs) on its left side.
 */
public class JButtonBarPane extends JTabbedPane {
  public JButtonBarPane() {
    // LEFT tab placement puts the button bar on the left.
    super(LEFT);
  }

  /**
   * Index of the tab showing the component, or -1.
   */
  public int indexOfTab(Component component) {
    return indexOfComponent(component);
  }
}
