/*
 * Settings dialog for port, host name, port mapping and logging, where OK and Cancel both only
 * hide it. okPressed records which one closed it: OK sets it true and Cancel leaves it false.
 * Every showing resets it through the overridden setVisible, so isOkPressed reports only the
 * latest showing. Closing through the window frame also leaves it false. The fields keep their
 * values across showings.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;

/**
 * Settings of the built-in web server. The fields are named after the ShareBean properties
 * they show, so BeanBinder copies values both ways.
 */
public class JWebServerSettingsDialog extends JDialog {

  /**
   * The port is kept as plain text and is not checked here, so parsing it falls to whatever code
   * reads the field.
   */
  JTextField port = new JTextField(5);
  JTextField hostName = new JTextField(20);
  JCheckBox doPortMapping = new JCheckBox();
  JCheckBox logging = new JCheckBox();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  private boolean okPressed;

  public JWebServerSettingsDialog(JAlbumFrame parent, boolean modal) {
    super(parent, Msg.getString("share.settings"), modal);
    ControlPanel panel = new ControlPanel();
    panel.add(new JLabel(Msg.getString("share.port")));
    panel.add("tab", port);
    panel.add("br", new JLabel(Msg.getString("share.hostName")));
    panel.add("tab hfill", hostName);
    hostName.setToolTipText(Msg.getString("share.hostNameToolTip"));
    doPortMapping.setText(Msg.getString("share.doPortMapping"));
    panel.add("br", doPortMapping);
    logging.setText(Msg.getString("share.logging"));
    panel.add("br", logging);
    okButton.setText(Msg.getString("ok"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okPressed = true;
        setVisible(false);
      }
    });
    cancelButton.setText(Msg.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(parent);
  }

  /** Showing the dialog clears the answer of the last time. */
  public void setVisible(boolean b) {
    // For a modal dialog, super.setVisible(true) returns only once the dialog is hidden, so
    // isOkPressed can be read right after it. The reset must therefore come before that call.
    if (b) okPressed = false;
    super.setVisible(b);
  }

  /** Whether the dialog was closed with OK */
  public boolean isOkPressed() {
    return okPressed;
  }
}
