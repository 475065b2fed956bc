package se.dradedex.jalbum;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.MissingResourceException;

import se.dradedex.util.SmartResourceBundle;

/**
 * The program's texts, read from <progDir>/texts/texts[_lang].properties in the language chosen
 * in Config.
 */
public class Msg {
	private static SmartResourceBundle bundle;
	private static String bundleLanguage;

	private static synchronized SmartResourceBundle getBundle() {
		String lang = Config.getConfig().getLanguage();
		// Checked on every call, so a language change applies from the next text asked for.
		if (bundle == null || !lang.equals(bundleLanguage)) {
			// "default" means the system locale. Any other value is a language code, e.g. "sv".
			Locale locale = lang.equals("default") ? Locale.getDefault() : new Locale(lang);
			bundle = SmartResourceBundle.getBundle(new File(Config.getConfig().progDir, "texts"), "texts", locale);
			bundleLanguage = lang;
		}
		return bundle;
	}

	/**
	 * The text for a key; a missing key or texts folder gives the key between '!' marks.
	 */
	public static String getString(String key) {
		try {
			return getBundle().getString(key);
		} catch (MissingResourceException e) {
			// A key "ok" with no text gives "!ok!", which shows up plainly in the interface.
			return '!' + key + '!';
		}
	}

	/** Names of the character sets this Java supports. */
	public static String[] getCharsetNames() {
		// The names are in the sorted order of availableCharsets().
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}
}
