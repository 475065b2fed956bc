package se.dradedex.component;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button mostly showing an icon, with a narrow margin.
 */
public class JIconButton extends JButton {
  public JIconButton() {
    // A 2-pixel margin on each side keeps the button close around its icon.
    setMargin(new Insets(2, 2, 2, 2));
  }
}
