package se.dradedex.component;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Defer the instantiation of a JFileChooser instance until necessary.
 * <p>Instantiation is done via trying to construct an instance of the class
 * submitted to the class constructor, named <code>chooserClass</code>,
 * so this must support
 * default constructor. When instantiating, some properties get initialized
 * with values set earlier. This way, the application can call some of the
 * methods like <code>setSelectedFile</code> before the instantiating is done.
 * The following properties are set if set before instantiating:
 * <ul><li>currentDirectory
 * <li>fileFilter
 * <li>fileSelectionMode
 * <li>selectedFile
 * </ul>
 */

public class DeferredChooser {
	@SuppressWarnings("rawtypes")
	Class chooserClass;
	JFileChooser chooser;
	File currentDirectory;
	FileFilter fileFilter;
	/**
	 * -1 marks the mode as not set, so instantiate applies only a mode the caller gave.
	 */
	int fileSelectionMode = -1;
	File selectedFile;
	String title;

	/**
	 * Create a new instance
	 * @param chooserClass JFileChooser class
	 */
	@SuppressWarnings("rawtypes")
	public DeferredChooser(Class chooserClass){
		this.chooserClass = chooserClass;
	}

	/**
	 * @see javax.swing.JFileChooser#getCurrentDirectory
	 */

	public File getCurrentDirectory() {
		// Before the chooser exists this returns the stored value, which is null until set rather
		// than the default JFileChooser would report.
		if (chooser == null)
			return currentDirectory;
		else
			return chooser.getCurrentDirectory();
	}

	/**
	 * @see javax.swing.JFileChooser#getSelectedFile
	 */
	public File getSelectedFile() {
		if (chooser == null)
			return selectedFile;
		else
			return chooser.getSelectedFile();
	}

	@SuppressWarnings("deprecation")
	private void instantiate(){
		try {
			// chooserClass must be JFileChooser or a subclass with a public no-argument
			// constructor; any other class fails this cast with a ClassCastException, which is not
			// caught here.
			chooser = (JFileChooser)chooserClass.newInstance();
			if (fileFilter != null)
				chooser.setFileFilter(fileFilter);
			if (fileSelectionMode != -1)
				chooser.setFileSelectionMode(fileSelectionMode);
			if (currentDirectory != null)
				chooser.setCurrentDirectory(currentDirectory);
			if (selectedFile != null)
				chooser.setSelectedFile(selectedFile);
			if (title != null)
				chooser.setDialogTitle(title);
		} catch (IllegalAccessException ex){
		} catch (InstantiationException ex){
		}
	}

	/**
	 * @see javax.swing.JFileChooser#setCurrentDirectory
	 */
	public void setCurrentDirectory(File dir) {
		// Until the chooser exists only the last value given is kept, and it is applied at
		// creation.
		if (chooser == null)
			currentDirectory = dir;
		else
			chooser.setCurrentDirectory(dir);
	}

	/**
	 * @see javax.swing.JFileChooser#setFileFilter
	 */
	public void setFileFilter(FileFilter filter) {
		if (chooser == null)
			fileFilter = filter;
		else
			chooser.setFileFilter(filter);
	}

	/**
	 * @see javax.swing.JFileChooser#setFileSelectionMode
	 */
	public void setFileSelectionMode(int mode) {
		if (chooser == null)
			fileSelectionMode = mode;
		else
			chooser.setFileSelectionMode(mode);
	}

	/**
	 * @see javax.swing.JFileChooser#setSelectedFile
	 */
	public void setSelectedFile(File file) {
		if (chooser == null)
			selectedFile = file;
		else
			chooser.setSelectedFile(file);
	}

	/**
	 * @see javax.swing.JFileChooser#setDialogTitle
	 */
	public void setTitle(String title) {
		if (chooser == null)
			this.title = title;
		else
			chooser.setDialogTitle(title);
	}

	/**
	 * @see javax.swing.JFileChooser#showOpenDialog
	 */
	public int showOpenDialog(Component parent){
		// The chooser is first created here, so its cost is paid only when a dialog is shown.
		if (chooser == null)
			instantiate();
		return chooser.showOpenDialog(parent);
	}

	/**
	 * @see javax.swing.JFileChooser#showSaveDialog
	 */
	public int showSaveDialog(Component parent){
		if (chooser == null)
			instantiate();
		return chooser.showSaveDialog(parent);
	}
}
