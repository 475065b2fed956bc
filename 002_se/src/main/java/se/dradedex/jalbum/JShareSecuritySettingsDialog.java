/*
 * Lets the user switch password protection on or off and enter a user name and password. The
 * checkbox's action enables both fields only while the box is ticked. The constructor lays out the
 * controls, runs that action once so the fields match the checkbox from the start, and wires OK to
 * hide the dialog. OK does not dispose the dialog, and nothing here copies or checks the fields.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;

/**
 * Password protection of a share: with passwordProtect on, visitors must give the user name and password.
 */
public class JShareSecuritySettingsDialog extends JDialog {

  /** Enables the user name and password fields while passwordProtect is on */
  Action passwordProtectAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      userName.setEnabled(passwordProtect.isSelected());
      password.setEnabled(passwordProtect.isSelected());
    }
  };

  /**
   * The checkbox is built from the action declared above, so ticking it runs that action. The
   * action's field comes first, so it already exists here.
   */
  JCheckBox passwordProtect = new JCheckBox(passwordProtectAction);
  JTextField userName = new JTextField(15);
  JPasswordField password = new JPasswordField(15);
  private JButton okButton = new JButton();

  public JShareSecuritySettingsDialog(JAlbumFrame parent, boolean modal) {
    super(parent, Msg.getString("share.securitySettings"), modal);
    ControlPanel panel = new ControlPanel();
    passwordProtect.setText(Msg.getString("share.passwordProtect"));
    panel.add(passwordProtect);
    panel.add("br", new JLabel(Msg.getString("ui.userName")));
    panel.add("tab hfill", userName);
    panel.add("br", new JLabel(Msg.getString("ui.password")));
    panel.add("tab hfill", password);
    // Run once with a null event, which the action never reads. The checkbox starts unticked, so
    // both fields start disabled; this must come after the fields are made.
    passwordProtectAction.actionPerformed(null);
    okButton.setText(Msg.getString("ok"));
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(parent);
  }
}
