package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.dradedex.util.JComponentHolder;

/**
 * A panel of settings controls, laid out by a RiverLayout unless told otherwise. Its fields can be
 * bound to properties by PropertyBinder.
 */
public class ControlPanel extends JPanel implements JComponentHolder {
  public ControlPanel() {
    // RiverLayout is the default; a section may set another layout.
    super(new RiverLayout());
  }

  /**
   * Frames the panel with a titled border.
   */
  public void setTitle(String title) {
    // Replaces any border the panel had.
    setBorder(BorderFactory.createTitledBorder(title));
  }
}
