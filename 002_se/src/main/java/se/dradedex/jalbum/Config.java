package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Program-wide settings: the program folder and its subfolders, plus the user's preferences,
 * kept in a properties file in the user's home directory.
 */
public class Config {
	private static Config config;

	/**
	 * The program folder (holding skins/, plugins/, texts/, tools/ ...): the working directory,
	 * unless the system property "progDir" names another.
	 */
	public File progDir = new File(System.getProperty("progDir", "")).getAbsoluteFile();
	/**
	 * Field initializers run in declaration order, so progDir is set before these. They do not
	 * follow later changes to progDir.
	 */
	public File skinsDir = new File(progDir, "skins");
	public File pluginsDir = new File(progDir, "plugins");

	private File prefsFile = new File(System.getProperty("user.home"), ".album-prefs.properties");
	private Properties prefs = new Properties();

	/**
	 * Synchronized so that threads racing on first use all get the same instance.
	 */
	public static synchronized Config getConfig() {
		if (config == null)
			config = new Config();
		return config;
	}

	/**
	 * A missing or unreadable file leaves every preference at its default.
	 */
	private Config() {
		if (prefsFile.exists()) {
			try {
				FileInputStream in = new FileInputStream(prefsFile);
				prefs.load(in);
				in.close();
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
	}

	/**
	 * Every setter rewrites the whole file right away.
	 */
	private void save() {
		try {
			FileOutputStream out = new FileOutputStream(prefsFile);
			prefs.store(out, null);
			out.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	/** Whether old files are removed from the album's output folders. */
	public boolean isCleanOutputFiles() {
		// Only the exact text "false" turns cleaning off. Missing or any other value means on.
		return !"false".equals(prefs.getProperty("cleanOutputFiles"));
	}

	/** The user interface language code, or "default" for the system's language. */
	public String getLanguage() {
		return prefs.getProperty("language", "default");
	}

	public void setLanguage(String language) {
		prefs.setProperty("language", language);
		save();
	}

	/** Class name of the chosen look and feel, "" if none was chosen. */
	public String getNewLookAndFeel() {
		return prefs.getProperty("lookAndFeel", "");
	}

	public void setNewLookAndFeel(String lookAndFeel) {
		prefs.setProperty("lookAndFeel", lookAndFeel);
		save();
	}
}
