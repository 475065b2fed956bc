/*
 * Builds the preferences panel: language, look-and-feel and thread-count choices plus option
 * checkboxes grouped in titled sub-panels. Combo entries are Items whose value holds a language
 * code or a look-and-feel class name. Static methods fill them during field initialisation, so
 * Config and Msg must be ready before construction. Changing the language or look-and-feel writes
 * Config and then refreshes the owning frame, and setTexts applies all localised strings and can
 * be run again.
 */
package se.dradedex.jalbum;

import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Item;
import se.dradedex.util.LanguageMapper;

public class JPrefsPanel extends ControlPanel {

	JCheckBox debugMode = new JCheckBox(); 
	JCheckBox useLayoutHints = new JCheckBox(); 
	JCheckBox autoWriteCommentsToFile = new JCheckBox(); 
	JCheckBox checkForUpdates = new JCheckBox();
	JComboBox language = new JComboBox(fillLanguages());
	JLabel languageLabel = new JLabel();
	JComboBox lookAndFeel = new JComboBox(fillLookAndFeels());
	JLabel lookAndFeelLabel = new JLabel();
	ImageIcon tipIcon = new ImageIcon();
	JLabel rememberLabel = new JLabel();
	JAlbumFrame parent;
	ControlPanel skins = new ControlPanel();
	ControlPanel editing = new ControlPanel();
	ControlPanel guides = new ControlPanel();
	JCheckBox showWarnings = new JCheckBox();
	JCheckBox allowBlinkingHints = new JCheckBox();
	ControlPanel multipleProcessors = new ControlPanel();
	JLabel nThreadsLabel = new JLabel();
	JComboBox nThreads = new JComboBox(fillNThreads());

	public JPrefsPanel(JAlbumFrame parent) {
		this.parent = parent;
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Slot 0 is kept for the system-default entry, and only slots 1..n are sorted so that entry
	 * stays first. A name without '_' maps to "en". For "texts_sv.properties", '_' is at 5, giving
	 * substring(6, 8) = "sv".
	 */
	private static Object[] fillLanguages() {
		File dir = new File(Config.getConfig().progDir, "texts");
		// Only .properties files in the texts directory count, and each becomes one language
		// entry.
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".properties");
			}
		});
		Object[] result = new Object[files.length + 1];
		for (int i = 0; i < files.length; i++) {
			String filename = files[i].getName();
			String lang;
			int index = filename.indexOf('_');
			if (index == -1) {
				lang = "en";
			}
			else {
				lang = filename.substring(index + 1, filename.lastIndexOf('.'));
			}
			result[i+1] = new Item(lang, LanguageMapper.getFullName(lang));
		}
		// Item is not Comparable: the languages sort by their shown names.
		Arrays.sort(result, 1, result.length, Comparator.comparing(Object::toString));
		result[0] = new Item("default", Msg.getString("prefs.systemDefault"));
		return result;
	}
	
	private static Object[] fillLookAndFeels() {
		UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
		// Two fixed entries come before the installed ones, the system default at 0 and Alloy at
		// 1, so installed look-and-feels start at index 2; with three installed, the array has
		// five entries.
		Object[] result = new Object[info.length+2];
		result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.getString("prefs.systemDefault"));
		result[1] = new Item(AlloyLookAndFeel.class.getName(), "Alloy");
		for (int i = 0; i < info.length; i++) {
			result[i+2] = new Item(info[i].getClassName(), info[i].getName());
		}
		return result;
	}

	static Object[] fillNThreads() {
		// There is one entry per available processor, holding counts 1..N; on a four-processor
		// machine the choices are 1, 2, 3, 4.
		Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Integer(i + 1);
		}
		return result;
	}

	private void jbInit() throws Exception {
		useLayoutHints.setSelected(true);
		showWarnings.setSelected(true);
		allowBlinkingHints.setSelected(true);
		checkForUpdates.setSelected(true);
		// Resolved relative to JAlbumFrame's class.
		tipIcon = new ImageIcon(JAlbumFrame.class.getResource("images/lightbulb_on.png"));
		// setTexts must run after tipIcon is loaded, because it assigns that icon to
		// rememberLabel.
		setTexts();
		useLayoutHints.setSelected(true);

		debugMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The level is written to the log.level system property and then read back, so the
				// branch below only sees DEBUG or OFF; DEBUG maps through Level.getLevel, and OFF
				// switches logging off.
				System.setProperty("log.level",
						debugMode.isSelected() ? "DEBUG" : "OFF");
				String logLevel = System.getProperty("log.level");
				if (logLevel == null || logLevel.equals("OFF")) {
					Logger.setLevel(Level.OFF);
				}
				else {
					Logger.setLevel(Level.getLevel(logLevel));
				}
			}
		});

		language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
		lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));

		// The strings passed to add are layout constraints interpreted by ControlPanel; each
		// checkbox group goes into its own sub-panel, whose title setTexts assigns.
		add("br", rememberLabel);
		add("p", languageLabel);
		add(language);
		add("tab", lookAndFeelLabel);
		add(lookAndFeel);
		add("p", debugMode);
		add(checkForUpdates);
		skins.add(useLayoutHints);
		add("br hfill", skins);
		editing.add(autoWriteCommentsToFile);
		add("br hfill", editing);
		guides.add(showWarnings);
		guides.add(allowBlinkingHints);
		add("br hfill", guides);
		multipleProcessors.add(nThreadsLabel);
		multipleProcessors.add(nThreads);
		add("br hfill", multipleProcessors);
		// With a single processor the thread combo only offers 1, so its panel is disabled.
		if (Runtime.getRuntime().availableProcessors() < 2) {
			multipleProcessors.setEnabled(false);
		}
	}

	void language_actionPerformed(ActionEvent e) {
		Item lang = (Item)language.getSelectedItem();
		String newLang = (String)lang.value;
		Config config = Config.getConfig();
		// The selected value is a language code, or "default" for slot 0; when it equals the
		// stored language nothing happens, so re-selecting the current entry neither relabels nor
		// repacks the parent frame.
		if (!config.getLanguage().equals(newLang)) {
			config.setLanguage(newLang);
			parent.setTexts();
			parent.pack();
		}
	}

	void lookAndFeel_actionPerformed(ActionEvent e) {
		String laf = (String)((Item)lookAndFeel.getSelectedItem()).value;
		Config config = Config.getConfig();
		if (!config.getNewLookAndFeel().equals(laf)) {
			// Config is updated before the switch is tried, so it keeps the new class name even
			// when setLookAndFeel fails; the failure text then goes to the parent's status bar.
			config.setNewLookAndFeel(laf);
			try {
				UIManager.setLookAndFeel(laf);
				AlloyLookAndFeel.updateAllUIs();
				parent.validate();
			}
			catch (Exception ex) {
				parent.statusBar.setText(ex.toString());
			}
		}
	}

	/**
	 * Every label, tooltip and sub-panel title is set from Msg here, so calling it again relabels
	 * the panel in the current language; the combo entries are not touched.
	 */
	public void setTexts() {
		languageLabel.setText(Msg.getString("prefs.language"));
		lookAndFeelLabel.setText(Msg.getString("prefs.lookAndFeel"));
		debugMode.setText(Msg.getString("ui.debugMode"));
		debugMode.setToolTipText(Msg.getString("ui.debugModeToolTip"));
		checkForUpdates.setText(Msg.getString("ui.checkForUpdates"));
		checkForUpdates.setToolTipText(Msg.getString("ui.checkForUpdatesToolTip"));
		useLayoutHints.setText(Msg.getString("ui.useLayoutHints"));
		useLayoutHints.setToolTipText(Msg.getString("ui.useLayoutHintsToolTip"));
		rememberLabel.setIcon(tipIcon);
		rememberLabel.setText(Msg.getString("prefs.tipLabel"));
		autoWriteCommentsToFile.setText(Msg.getString("prefs.autoWriteCommentsToFile"));
		skins.setTitle(Msg.getString("prefs.skinsBorder"));
		editing.setTitle(Msg.getString("prefs.imageEditingBorder"));
		guides.setTitle(Msg.getString("prefs.guidesBorder"));
		showWarnings.setText(Msg.getString("prefs.showWarnings"));
		allowBlinkingHints.setText(Msg.getString("prefs.allowBlinkingHints"));
		multipleProcessors.setTitle(Msg.getString("prefs.multipleProcessorsBorder"));
		nThreadsLabel.setText(Msg.getString("prefs.nThreadsLabel"));
	}

}
