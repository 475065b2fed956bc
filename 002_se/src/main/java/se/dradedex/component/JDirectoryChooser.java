package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * A file chooser picking folders. DeferredChooser creates it by name with the no-argument
 * constructor.
 */
public class JDirectoryChooser extends JFileChooser {
  public JDirectoryChooser() {
    // A public no-argument constructor is needed, since it is created by name.
    setFileSelectionMode(DIRECTORIES_ONLY);
  }
}
