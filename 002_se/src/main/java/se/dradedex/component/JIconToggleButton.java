package se.dradedex.component;

import java.awt.Insets;

import javax.swing.JToggleButton;

/**
 * A toggle button mostly showing an icon, with a narrow margin.
 */
public class JIconToggleButton extends JToggleButton {
  public JIconToggleButton() {
    // A 2-pixel margin on each side keeps the button close around its icon.
    setMargin(new Insets(2, 2, 2, 2));
  }
}
