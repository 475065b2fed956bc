package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog with a row of buttons at the bottom, made from the actions given to registerActions.
 */
public class JSmartDialog extends JDialog {
  public JSmartDialog(Frame owner) {
    super(owner);
  }

  /**
   * Puts a button for each action at the bottom right of the dialog; the last one also answers
   * the Escape key.
   */
  protected void registerActions(Action... actions) {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    // Buttons are placed in the given order, aligned to the right.
    for (int i = 0; i < actions.length; i++)
      buttons.add(new JButton(actions[i]));
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // With no actions the empty row is still added and Escape is not bound.
    if (actions.length > 0) {
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
      // Escape triggers the last action, so the cancel or close action should be passed last.
      getRootPane().getActionMap().put("escape", actions[actions.length - 1]);
    }
  }
}
