import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

import javax.swing.JComboBox;

/**
 * A combo box for selecting available animations.
 */
public class FrameTypeComboBox extends JComboBox {

	private File framesDirectory;

	/**
	 * Creates a new FrameTypeComboBox object.
	 * 
	 * @param framesDirectory
	 *            the frames' directory which holds available animations
	 */
	public FrameTypeComboBox(File framesDirectory) {
		// Rejected at construction because updateContent lists this directory and would fail on a
		// non-directory.
		if (framesDirectory == null || !framesDirectory.isDirectory())
			throw new IllegalArgumentException("The frames' directory object is not a real directory!");

		this.framesDirectory = framesDirectory;

		setModel(new FrameTypeComboBoxModel(this));
		// Make the combo box 120 pixels wide
		Dimension size = new Dimension(120, getPreferredSize().height);
		setSize(size);
		setPreferredSize(size);

		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((FrameTypeComboBoxModel) getModel()).updateContent();
			}
		});
	}

	/**
	 * A model for listing the available animations in a frames' directory.
	 */
	static class FrameTypeComboBoxModel extends DynamicComboBoxModel implements FilenameFilter {
		
		private final FrameTypeComboBox comboBox;

		/**
		 * Creates a new FrameTypeComboBoxModel object.
		 * 
		 * @param comboBox
		 *            the combo box whose frames' directory holds available
		 *            animations
		 */
		public FrameTypeComboBoxModel(FrameTypeComboBox comboBox) {
			this.comboBox = comboBox;
			updateContent();
		}

		/*
		 * @see se.dradedex.component.DynamicComboBoxModel#updateContent()
		 */
		public void updateContent() {
			// The list is rebuilt on every focus gain so newly added .xbp files show up. The
			// leading empty entry stands for no animation.
			File[] files = comboBox.framesDirectory.listFiles(this);
			model.clear();
			// Create one empty row
			model.add("");
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String name = f.getName();
				// Remove the extension
				name = name.substring(0, name.toLowerCase().indexOf(".xbp"));
				model.add(name);
			}
			Collections.sort(model);

			// Try to keep the last selected item, if not possible, then select
			// the first one
			if (!model.contains(selectedObject))
				selectedObject = model.get(0);

			// An index of -1 for both bounds signals that the whole list changed.
			fireContentsChanged(this, -1, -1);
		}

		/*
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".xbp") && new File(dir, name).isFile();
		}

	}

}
