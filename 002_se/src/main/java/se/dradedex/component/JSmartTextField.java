package se.dradedex.component;

import javax.swing.JTextField;

/**
 * The text field the settings screens use.
 */
public class JSmartTextField extends JTextField {
  public JSmartTextField() {
  }

  public JSmartTextField(int columns) {
    // columns sets the preferred width, in characters.
    super(columns);
  }
}
