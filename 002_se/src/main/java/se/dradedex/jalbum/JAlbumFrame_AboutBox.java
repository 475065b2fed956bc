/*
 * Shows a non-modal dialog titled from the texts, with one padded label of program title and
 * version and a close button that disposes it; it cannot be resized.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Help > About: the program name and version, closed with its button.
 */
public class JAlbumFrame_AboutBox extends JDialog implements ActionListener {

  JButton closeButton = new JButton();

  public JAlbumFrame_AboutBox(Frame parent) {
    super(parent, Msg.getString("ui.aboutMenu"));
    // The label joins the window title text and the version constant with a single space between
    // them.
    JLabel product = new JLabel(Msg.getString("ui.windowTitle") + " " + AlbumBean.PRODUCT_DISPLAY_VERSION);
    product.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
    closeButton.setText(Msg.getString("close"));
    closeButton.addActionListener(this);
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(closeButton);
    getContentPane().add(product, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    setResizable(false);
    pack();
  }

  /**
   * The dialog listens only to its own close button, so any action here disposes the dialog rather
   * than just hiding it.
   */
  public void actionPerformed(ActionEvent e) {
    dispose();
  }
}
