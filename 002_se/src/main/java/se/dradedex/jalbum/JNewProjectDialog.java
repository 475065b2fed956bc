package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Starts a project from files dropped while no project is loaded: the files are copied into a
 * new image folder named after the album, which then becomes the project's image folder.
 */
public class JNewProjectDialog extends JDialog {

  JAlbumFrame parent;
  List files;
  JTextField albumName = new JTextField(20);
  JTextField location = new JTextField(System.getProperty("user.home"), 20);
  JButton createButton = new JButton();
  JButton cancelButton = new JButton();

  public JNewProjectDialog(JAlbumFrame parent) {
    // Modal, so the code showing it waits until the dialog is closed.
    super(parent, Msg.getString("newproject.title"), true);
    this.parent = parent;
    ControlPanel panel = new ControlPanel();
    panel.add(new JLabel(Msg.getString("newproject.albumNameLabel")));
    panel.add("tab hfill", albumName);
    panel.add("br", new JLabel(Msg.getString("newproject.locationLabel")));
    panel.add("tab hfill", location);
    createButton.setText(Msg.getString("newproject.create"));
    createButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        createProject();
      }
    });
    cancelButton.setText(Msg.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(createButton);
    buttonPanel.add(cancelButton);
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Enter creates the project.
    getRootPane().setDefaultButton(createButton);
    pack();
  }

  public void setAlbumName(String name) {
    albumName.setText(name);
  }

  public void setFiles(List files) {
    this.files = files;
  }

  /**
   * Copies the files into location/album name and starts the project there. The dialog stays
   * open when the name is empty or copying fails.
   */
  void createProject() {
    // A name of only spaces counts as empty, and the dialog stays open.
    String name = albumName.getText().trim();
    if (name.length() == 0) {
      return;
    }
    // The location is taken as typed. For example, home "/home/u" and name "Trip" give
    // "/home/u/Trip".
    File dir = new File(location.getText(), name);
    try {
      // The result is not checked, so an existing folder is used as it is.
      dir.mkdirs();
      // With no files set, the project starts in an empty folder.
      if (files != null) {
        for (Iterator it = files.iterator(); it.hasNext();) {
          File f = (File) it.next();
          // Each copy keeps the file's name. The first failure stops copying, and earlier copies
          // stay.
          IO.copyFile(f, new File(dir, f.getName()));
        }
      }
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
      return;
    }
    // The dialog closes before the project starts in it.
    dispose();
    parent.initProject(dir);
  }
}
