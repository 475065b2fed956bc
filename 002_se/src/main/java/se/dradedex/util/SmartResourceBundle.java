package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

/**
 *  An extended version of the java.util.ResourceBundle.<p>
 *
 *  This version has the following improvements: <ul> <li>Only locale named
 *  resource files are supported, no class based ones are used. Therefore no
 *  seperate .java/.class files are needed. The .properties file type is
 *  assumed. <li>More verbose error messages if a bundle
 *  can't be found, especially if the resource file name can improperly be
 *  constructed. <li>The java.util.ResourceBundle eats IOException silently.
 *  This is not so with SmartResourceBundle. Be prepared to catch
 *  MissingResourceException's. </ul>
 */
public class SmartResourceBundle {
	/**
	 * This is only the initial capacity of the name list; a full locale yields four names and the
	 * Vector grows.
	 */
	private final static int MAX_BUNDLES_SEARCHED = 3;

	/**
	 *  Utility method for constructing the list of bundle names that should be
	 *  searched for a request for the specified locale.
	 *
	 *@param  baseName       The base name of this set of resources.
	 *@param  locale         The locale for which the resource is searched for.
	 *@return                a vector with the bundle names in increasing
	 *      priority
	 */
	private static Vector calculateBundleNames(String baseName, Locale locale) {
		// For example, base "texts" with locale sv_SE_X gives texts, texts_sv, texts_sv_SE,
		// texts_sv_SE_X. Empty parts still get their separator, so a locale with only country SE
		// gives texts, texts__SE.
		Vector result = new Vector(MAX_BUNDLES_SEARCHED);
		// Language identifier
		// Must be two-letter ISO-639, a single short string on runtime
		String language = locale.getLanguage();
		int languageLength = language.length();

		// Country identifier
		// Must be two-letter ISO-3166, a single short string on runtime
		String country = locale.getCountry();
		int countryLength = country.length();

		// Variant identifier, multiple may follow, ordered by most
		// significant to least. Separated by UNDERSCORES
		String variant = locale.getVariant();
		int variantLength = variant.length();

		// An empty locale yields only the base name.
		if ((languageLength + countryLength + variantLength) == 0) {
			// no specific locale, just the resource bundle itself
			result.addElement(baseName);
			return result;
		}

		StringBuffer temp = new StringBuffer(baseName);
		// Note: '_' separator, between baseName and locale.
		result.addElement(temp.toString());
		temp.append('_');
		temp.append(language);
		if (languageLength > 0) {
			result.addElement(temp.toString());
		}

		if ((countryLength + variantLength) == 0) {
			return result;
		}
		temp.append('_');
		temp.append(country);
		if (countryLength > 0) {
			result.addElement(temp.toString());
		}

		if (variantLength == 0) {
			return result;
		}
		temp.append('_');
		temp.append(variant);
		result.addElement(temp.toString());

		return result;
	}

	/**
	 *  Find the bundles params locale. The locale param is used as a suffix for
	 *  files searched for. This mimics the java.util.ResourceBundle behavior.
	 *
	 *@param  baseName  A <code>String</code> whose leading part is used for
	 *      locating the resourcce file described above. Followed by the
	 *      suffices described above.
	 *@param  locale    A <code>Locale</code> object for determining which suffix
	 *      to use.
	 *@return           A <code>SmartResourceBundle</code>
	 *@throws  MissingResourceException  Thrown when no bundles are found.
	 */
	public final static SmartResourceBundle getBundle(String baseName, Locale locale) {
		// Names become file paths relative to the working directory, not classpath resources.
		Vector names = SmartResourceBundle.calculateBundleNames(baseName, locale);
		SmartResourceBundle last = null;
		SmartResourceBundle bundle = null;

		try {
			// Walk from the base name towards the most specific name;
			// each bundle found falls back on the one found before it.
			for (int i = 0; i < names.size(); i++) {
				File bundleFile =
					new File(names.get(i) + ".properties");
				// Missing files are skipped, so any level may be absent as long as at least one
				// file exists.
				if (!bundleFile.exists()) continue;
				bundle = new SmartResourceBundle();
				bundle.resources = IO.readMapFile(bundleFile);
				// Only bundles past the base name carry the locale; the base bundle's getLocale()
				// returns null.
				if (i > 0) {
					// Not the base bundle, so it carries the locale
					bundle.locale = locale;
				}
				// The first bundle found gets a null parent and so ends the lookup chain.
				bundle.setParent(last);
				last = bundle;
			}
		} catch (IOException ex) {
			// A read error on any existing file aborts the whole lookup.
			throw new MissingResourceException(
				"Cannot read bundle file: " + ex,
				baseName, null
			);
		}

		// Reached only when none of the candidate files exist; the message names the base file's
		// absolute path.
		if (bundle == null) {
			throw new MissingResourceException(
				"Resource file: " + new File(names.get(0) + ".properties")
					.getAbsolutePath(),
				null,
				null
			);
		}
		// This is the most specific bundle found, and its parent chain leads back toward the base.
		return bundle;
	}

	/**
	 *  Find the bundles params locale. The locale param is used as a suffix for
	 *  files searched for. This mimics the java.util.ResourceBundle behavior.
	 *
	 *@param  baseName  A <code>String</code> whose leading part is used for
	 *      locating the resourcce file described above. Followed by the
	 *      suffices described above.
	 *@return           A <code>SmartResourceBundle</code>
	 *@throws  MissingResourceException  Thrown when no bundles are found.
	 */
	public final static SmartResourceBundle getBundle(String baseName) {
		return getBundle(baseName, Locale.getDefault());
	}

	/**
	 *  Find the bundles params locale, in the given directory. The locale param
	 *  is used as a suffix for files searched for.
	 *  This mimics the java.util.ResourceBundle behavior.
	 *
	 *@param  dir               A <code>File</code> naming the directory
	 *      used for locating the resourcce file described above.
	 *@param  baseName          A <code>String</code> whose leading part is used
	 *      for locating the resourcce file described above. Followed by the
	 *      suffices described above.
	 *@param  locale            A <code>Locale</code> object for determining
	 *      which suffix to use.
	 *@return                   A <code>SmartResourceBundle</code>
	 *@throws  MissingResourceException  thrown no bundles were found.
	 */
	public final static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
		// dir/baseName is expressed relative to the current directory before the locale suffixes
		// and ".properties" are appended.
		File f = new File(dir, baseName);
		return getBundle(IO.relativePath(f, new File("")), locale);
	}

	/**
	 *  Find the bundles params locale, in the given directory. The locale param
	 *  is used as a suffix for files searched for.
	 *  This mimics the java.util.ResourceBundle behavior.
	 *
	 *@param  dir               A <code>File</code> naming the directory
	 *      used for locating the resourcce file described above.
	 *@param  baseName          A <code>String</code> whose leading part is used
	 *      for locating the resourcce file described above. Followed by the
	 *      suffices described above.
	 *@return                   A <code>SmartResourceBundle</code>
	 *@throws  MissingResourceException  Thrown when no bundles are found.
	 */
	public final static SmartResourceBundle getBundle(File dir, String baseName) {
		File f = new File(dir, baseName);
		return getBundle(IO.relativePath(f, new File("")), Locale.getDefault());
	}

	private Locale locale;
	protected SmartResourceBundle parent = null;

	protected Map resources = new HashMap();

	protected SmartResourceBundle() {
		locale = null;
	}

	public Set getKeys() {
		return resources.keySet();
	}

	/**
	 *  Gets the bundle's locale.
	 *
	 *@return    The bundle's locale or null if the bundle is the root bundle
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 *  Gets an objec from the bundle, failing this it returns the parents one
	 *
	 *@param  key                          The String key used for looking up
	 *      the reaource.
	 *@return                              the requested resource.
	 *@throws  MissingResourceException    Thrown when the key is not found.
	 */
	public final Object getObject(String key) {
		// A key mapped to null counts as missing, the same as an absent key.
		Object obj = resources.get(key);

		if (obj == null) {
			if (parent != null) {
				// The recursion reaches the root bundle, which throws when the key is missing
				// everywhere, so that exception is the one the caller sees.
				obj = parent.getObject(key);
			}

			if (obj == null) {
				throw new MissingResourceException(
					"Can't find resource for bundle "
					 + getClass().getName() + ", key " + key,
					getClass().getName(),
					key);
			}
		}
		return obj;
	}

	/**
	 *  Gets a String from the bundle, failing this it returns the parents one.
	 *
	 *@param  key                          The String key used for looking up the
	 *      reaource.
	 *@return                              the requested resource.
	 *@throws  MissingResourceException    Thrown when the key is not found.
	 */
	public final String getString(String key) {
		// Throws ClassCastException if the stored value is not a String.
		return (String)getObject(key);
	}

	/**
	 *  Gets a Strings array from the bundle, failing this it returns the
	 *  parents one.
	 *
	 *@param  key                          The String key used for looking up the
	 *      resource.
	 *@return                              the requested resource.
	 *@throws  MissingResourceException    Thrown when the key is not found.
	 */
	public final String[] getStringArray(String key) {
		// Throws ClassCastException if the stored value is not a String[].
		return (String[])getObject(key);
	}

	public static void main(String[] args) {
		// Reads texts.properties and its locale variants from the working directory.
		SmartResourceBundle b = SmartResourceBundle.getBundle("texts");
		System.out.println("image=" + b.getString("image"));
		System.out.println("button=" + b.getString("button"));
	}

	/**
	 * The parent is consulted only after this bundle's own map misses.
	 */
	protected void setParent(SmartResourceBundle parent) {
		this.parent = parent;
	}
}
