import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

import javax.swing.JComboBox;

/**
 * A combo box for selecting between available languages.
 */
public class LanguageComboBox extends JComboBox {

	private File languageDirectory;

	/**
	 * Creates a new LanguageComboBox object.
	 * 
	 * @param languageDirectory -
	 *            the language directory which holds available language
	 *            variant-files
	 */
	public LanguageComboBox(File languageDirectory) {
		if (languageDirectory == null || !languageDirectory.isDirectory())
			throw new IllegalArgumentException("The languages' directory object is not a real directory!");

		this.languageDirectory = languageDirectory;

		setModel(new LanguageComboBoxModel(this));
		// Make the combo box 50 pixels wide
		Dimension size = new Dimension(50, getPreferredSize().height);
		setSize(size);
		setPreferredSize(size);
		// The box is editable so a language code that has no file can still be typed.
		setEditable(true);
		setSelectedItem(System.getProperty("user.language"));

		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((LanguageComboBoxModel) getModel()).updateContent();
			}
		});
	}

	/**
	 * A model for listing the available language variant-files.
	 */
	static class LanguageComboBoxModel extends DynamicComboBoxModel implements FilenameFilter {
		
		private final LanguageComboBox comboBox;

		/**
		 * Creates a new LanguageComboBoxModel object.
		 * 
		 * @param comboBox -
		 *            the combo box whose language directory holds available
		 *            language variant-files
		 */
		public LanguageComboBoxModel(LanguageComboBox comboBox) {
			this.comboBox = comboBox;
			updateContent();

			if (getSize() > 0)
				selectedObject = getElementAt(0);
		}

		/*
		 * @see se.dradedex.component.DynamicComboBoxModel#updateContent()
		 */
		public void updateContent() {
			// Unlike the frames box, this one has no empty entry, and the selection is left alone
			// on refresh.
			File[] files = comboBox.languageDirectory.listFiles(this);

			model.clear();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				name = name.toLowerCase();
				int j = name.indexOf(".properties");
				// Strip the "texts_" prefix and the extension
				String langCode = name.substring(6, j);
				model.add(langCode);
			}
			Collections.sort(model);

			fireContentsChanged(this, -1, -1);
		}

		/*
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		public boolean accept(File dir, String name) {
			return name.toLowerCase().startsWith("texts_") && name.toLowerCase().endsWith(".properties");
		}

	}

}
