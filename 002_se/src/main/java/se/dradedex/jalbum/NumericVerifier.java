package se.dradedex.jalbum;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Keeps the focus in a text field until it holds a whole number.
 */
public class NumericVerifier extends InputVerifier {

  public boolean verify(JComponent input) {
    try {
      // Surrounding spaces are allowed. " 80 " passes, while "8.5", "" and values outside int
      // range fail. The input must be a text component.
      Integer.parseInt(((JTextComponent) input).getText().trim());
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
