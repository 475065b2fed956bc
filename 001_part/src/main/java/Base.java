/*
 * Helpers for skin scripts that read settings from per-folder key=value files, resolve user
 * variables up the folder tree, convert values, and build file names, labels and text. Parsed
 * files and resolved variables are cached in per-file maps taken from fileVariables, or in the
 * album map for folders without an entry. The class does not declare fileVariables, album, engine,
 * currentFile, imageDirectory, skinDirectory or language. A variable is looked up first in the
 * folder's variables.properties, then in each ancestor's, and finally in the engine's skin and
 * user variables at the top-level folder.
 */
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.util.IO;
import se.dradedex.util.SmartResourceBundle;

public class Base extends BPPCompiledScript {

	public Base(AlbumBean bean) {
		super(bean);
	}

	/**
	 * Caches the parsed file in the folder's container under "CacheKey_" plus the file name, so
	 * each file is read once per container. A read error caches an empty Properties so the file is
	 * not retried. With no container, the file is read again on every call.
	 */
	public Properties getFolderConfig(File folder, String fileName) {
		Map variableContainer = getVariableContainer(folder);
		if (variableContainer != null) {
			String cacheKey = "CacheKey_" + fileName;
			if (!variableContainer.containsKey(cacheKey))
				try {
					variableContainer.put(cacheKey, getFolderConfigImpl(folder, fileName));
				} catch (IOException e) {
					log("Error reading properties file", e);
					variableContainer.put(cacheKey, new Properties());
				}
			return (Properties) variableContainer.get(cacheKey);
		} else {
			try {
				return getFolderConfigImpl(folder, fileName);
			} catch (IOException e) {
				log("Error reading properties file", e);
				return new Properties();
			}
		}
	}

	/**
	 * Parses the file line by line instead of with Properties.load: it trims each line, skips
	 * lines starting with '#', and splits at the first '='. There are no escapes or continuation
	 * lines. Returns null when the file does not exist, which differs from an empty file. Example:
	 * "title = My trip" gives key "title" and value "My trip".
	 */
	private Properties getFolderConfigImpl(File folder, String fileName) throws IOException {
		File file = new File(resolveRealFile(folder), fileName);
		Properties result = null;
		if (file.exists()) {
			result = new Properties();
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (!line.startsWith("#")) {
						int i = line.indexOf("=");
						// i > 0 drops lines without '=' and lines that begin with '=', since those
						// have no key.
						if (i != -1 && i > 0) {
							String value = "";
							// A trailing '=' such as "a=" leaves the value as "".
							if (i < line.length() - 1)
								value = line.substring(i + 1).trim();
							result.put(line.substring(0, i).trim(), value);
						}
					}
				}
			} finally {
				in.close();
			}
		}
		return result;
	}

	/**
	 * Booleans are compared directly, and the strings true/yes/false/no are matched ignoring case.
	 * Any other value, or none, falls to the default below. Because && binds tighter than ||,
	 * cyclicSlideShow is a separate case. Example: an unset "includeX" with expected true returns
	 * true, and an unset "foo" returns false.
	 */
	public boolean isVariableValueEqual(String key, File dir, boolean expected) {
		Object obj = readUserVariableAsObject(key, dir);
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue() == expected;
		} else if (!isEmptyString(obj)) {
			String str = obj.toString().trim();
			if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes"))
				return expected;
			else if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no"))
				return !expected;
		}
		// The default behaviour depends on if it is defined as an include
		// variable or not.
		if (key.toLowerCase().startsWith("include") && !key.equalsIgnoreCase("includeSaveProtection")
				&& !key.equalsIgnoreCase("includeBlendingEffectOnIndexes") || key.equalsIgnoreCase("cyclicSlideShow"))
			return expected;
		else
			return !expected;
	}

	/**
	 * Non-Integer values go through convertToInteger, so "12px" gives 12. A non-numeric value such
	 * as "abc" gives 0, not defaultValue.
	 */
	public int readUserVariableAsInteger(String key, File dir, int defaultValue) {
		Object obj = readUserVariableAsObject(key, dir);
		if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		else if (isEmptyString(obj))
			return defaultValue;
		else
			return convertToInteger(obj);
	}

	public double readUserVariableAsDouble(String key, File dir, double defaultValue) {
		Object obj = readUserVariableAsObject(key, dir);
		if (obj instanceof Double)
			return ((Double) obj).doubleValue();
		else if (isEmptyString(obj))
			return defaultValue;
		else
			return convertToDouble(obj);
	}

	public String readUserVariableAsString(String key, File dir, String defaultValue) {
		Object obj = readUserVariableAsObject(key, dir);
		if (isEmptyString(obj))
			return defaultValue;
		else
			return obj.toString();
	}

	/**
	 * A file is replaced by its parent folder, so variables are resolved and cached per folder
	 * under "CacheKey_FolderUserVariable_" plus the key.
	 */
	public Object readUserVariableAsObject(String key, File dir) {
		if (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		Map variableContainer = getVariableContainer(dir);
		if (variableContainer != null) {
			final String cacheKey = "CacheKey_FolderUserVariable_" + key;
			if (!variableContainer.containsKey(cacheKey))
				variableContainer.put(cacheKey, readUserVariableAsObjectImpl(key, dir));
			return variableContainer.get(cacheKey);
		} else {
			return readUserVariableAsObjectImpl(key, dir);
		}
	}

	/**
	 * Checks the folder's own file first, then climbs one parent at a time. The top-level test
	 * runs before each climb, so the search stops at the top-level folder. There, skin variables
	 * take precedence over user variables.
	 */
	private Object readUserVariableAsObjectImpl(String key, File dir) {
		Properties props = getFolderConfig(dir, "variables.properties");
		if (props != null && props.containsKey(key))
			return props.get(key);
		else {
			Properties topGallerySkinVariable;
			do {
				if (isTopLevelFolder(dir)) {
					if (engine.getSkinVariables().containsKey(key))
						return engine.getSkinVariables().get(key);
					else
						return engine.getUserVariables().get(key);
				}
				dir = dir.getParentFile();
				topGallerySkinVariable = getFolderConfig(dir, "variables.properties");
			} while (topGallerySkinVariable == null || !topGallerySkinVariable.containsKey(key));
			return topGallerySkinVariable.get(key);
		}
	}

	public boolean isVariableDefined(String key, File dir) {
		return !isEmptyString(readUserVariableAsObject(key, dir));
	}

	public String readFromFolderMetadata(String property, File dir) {
		return readFromFolderMetadata(property, dir, false);
	}

	/**
	 * When looking outside the folder, "../" is prepended once for each level climbed. A value
	 * found two levels up is returned as "../../" plus the value, which keeps relative paths valid
	 * from the starting folder.
	 */
	public String readFromFolderMetadata(String property, File dir, boolean lookOutsideFolder) {
		String relativePath = lookOutsideFolder ? "../" : null;
		return readFromFolderMetadataImpl(property, dir, lookOutsideFolder, relativePath);
	}

	private String readFromFolderMetadataImpl(String property, File dir, boolean lookOutsideFolder, String relativePath) {
		if (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		Properties props = getFolderConfig(dir, "meta.properties");
		if (props != null && props.containsKey(property))
			return (String) props.get(property);
		else if (lookOutsideFolder) {
			String result = "";
			while (true) {
				// Reaching the top-level folder ends the search with null. Folders above it are
				// never read.
				if (isTopLevelFolder(dir))
					return null;
				dir = dir.getParentFile();
				if (!isEmptyString(relativePath))
					result += relativePath;
				props = getFolderConfig(dir, "meta.properties");
				if (props != null && props.containsKey(property))
					if (!isEmptyString(relativePath))
						return result + props.get(property);
					else
						return (String) props.get(property);
			}
		} else
			return null;
	}

	/**
	 * A folder counts as top level when it is null or has no entry in fileVariables. The upward
	 * walks therefore stop at the first folder outside the album's mapped files.
	 */
	public boolean isTopLevelFolder(File dir) {
		return dir == null || fileVariables.get(dir) == null;
	}

	public boolean isEmptyString(Object obj) {
		return obj == null || obj.toString().trim().equals("");
	}

	/**
	 * Parses the longest leading run of digits, '.', '+' and '-', so "3.5cm" gives 3.5. An empty
	 * run gives 0.
	 */
	public double convertToDouble(Object obj) {
		if (isEmptyString(obj))
			return 0.0;
		String str = obj.toString();
		int i = 0;
		for (i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isDigit(c) && c != '.' && c != '+' && c != '-')
				break;
		}
		if (i > 0)
			return Double.parseDouble(str.substring(0, i));
		else
			return 0;
	}

	/**
	 * Only digits form the prefix, so "-5" gives 0 and "12.7" gives 12.
	 */
	public int convertToInteger(Object obj) {
		if (isEmptyString(obj))
			return 0;
		String str = obj.toString();
		int i = 0;
		for (i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isDigit(c))
				break;
		}
		if (i > 0)
			return Integer.parseInt(str.substring(0, i));
		else
			return 0;
	}

	public String convertToString(Object obj) {
		if (obj == null)
			return null;
		return obj.toString();
	}

	/**
	 * The bundle comes from the skin's "texts" folder and is cached in the album map under the
	 * caller's key. A blank language uses the bundle's default locale lookup.
	 */
	public SmartResourceBundle getResourceBundle(String basename, String key) {
		if (!album.containsKey(key)) {
			File textsDirectory = new File(skinDirectory, "texts");
			if (language != null && !language.trim().equals("")) {
				album.put(key, SmartResourceBundle.getBundle(textsDirectory, basename, new Locale(language, "")));
			} else {
				album.put(key, SmartResourceBundle.getBundle(textsDirectory, basename));
			}
		}
		return (SmartResourceBundle) album.get(key);
	}

	public String appendString(String base, String addition, boolean productionMode) {
		return appendString(base, addition, productionMode ? " * " : " <br/>\n");
	}

	/**
	 * An empty addition returns base unchanged, even if base is null. A blank base becomes "" so
	 * no leading divider appears. Example: ("a", "b", " * ") gives "a * b".
	 */
	public String appendString(String base, String addition, String divider) {
		if (isEmptyString(addition))
			return base;
		if (base == null || base.trim().equals(""))
			base = "";
		else
			base += divider;
		return base + addition;
	}

	/**
	 * The extension is taken from the last dot, and a dot at index 0 is ignored. The name comes
	 * from getFileName, so a "fileName" album variable overrides the name on disk.
	 */
	public boolean isMovieFile(File file) {
		String fileName = getFileName(file);
		if (fileName.lastIndexOf(".") > 0) {
			String ending = fileName.substring(fileName.lastIndexOf(".")).trim();
			return ending.equalsIgnoreCase(".AVI") || ending.equalsIgnoreCase(".MOV") || ending.equalsIgnoreCase(".MPG") || ending.equalsIgnoreCase(".MPEG") || ending.equalsIgnoreCase(".WMV")
					|| ending.equalsIgnoreCase(".MP4");
		}
		return false;
	}

	public String getFileName(File file) {
		file = resolveRealFile(file);
		Map props = (Map) fileVariables.get(file);
		String str = null;
		if (props != null)
			str = (String) props.get("fileName");
		if (isEmptyString(str))
			str = file.getName();
		return str;
	}

	/**
	 * Without a "label" variable, the label is the disk name minus its last extension: "IMG_1.jpg"
	 * gives "IMG_1".
	 */
	public String getLabel(File file) {
		file = resolveRealFile(file);
		Map props = (Map) fileVariables.get(file);
		String str = null;
		if (props != null)
			str = (String) props.get("label");
		if (isEmptyString(str)) {
			int i = file.getName().lastIndexOf('.');
			if (i != -1)
				str = file.getName().substring(0, i);
			else
				str = file.getName();
		}
		return str;
	}

	/**
	 * Directories with no fileVariables entry fall back to the shared album map, so their caches
	 * are album-wide.
	 */
	public Map getVariableContainer(File file) {
		File realFile = resolveRealFile(file);
		if (fileVariables == null || realFile == null)
			return null;
		Map result = (Map) fileVariables.get(realFile);
		if (realFile.isDirectory() && result == null)
			result = album;
		return result;
	}

	public Dimension getImageDimension(File file, int defaultWidth, int defaultHeight) {
		if (file != null && file.exists())
			try {
				return getImageDimensionImpl(file, defaultWidth, defaultHeight);
			} catch (MalformedURLException e) {
				log("Error while calculating the dimension of the image!", e);
				return new Dimension(defaultWidth, defaultHeight);
			}
		else
			return new Dimension(defaultWidth, defaultHeight);
	}

	/**
	 * ImageIcon loads the image fully before its size is read. flush() releases the decoded
	 * pixels. A failed load reports sizes of -1, which fall back to the defaults.
	 */
	private Dimension getImageDimensionImpl(File file, int defaultWidth, int defaultHeight) throws MalformedURLException {
		ImageIcon icon = new ImageIcon(file.toURL());
		Dimension result = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		icon.getImage().flush();
		if (result.width <= 0 || result.height <= 0) {
			result.width = defaultWidth;
			result.height = defaultHeight;
		}
		return result;
	}

	/**
	 * Removes everything from '<' up to the next '>' and drops double quotes. The loop's i++ skips
	 * the '>' itself. An unclosed '<' discards the rest of the text. Example: a<b>c"d gives "acd".
	 */
	public String clearHtmlCode(String description) {
		if (!isEmptyString(description) && (description.indexOf("<") != -1 || description.indexOf("\"") != -1)) {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < description.length(); i++) {
				char c = description.charAt(i);
				if (c == '<') {
					i = description.indexOf(">", i);
					if (i == -1)
						break;
				} else if (c == '"')
					continue;
				else
					result.append(c);
			}
			return result.toString();
		} else
			return description;
	}

	/**
	 * Example: "my dir/a b.jpg" becomes "my%20dir/a%20b.jpg". The one-argument URLEncoder.encode
	 * uses the platform default charset.
	 */
	public String encodeUrlIfNecessary(String str) {
		if (!engine.isUrlEncode() || isEmptyString(str))
			return str;
		str = URLEncoder.encode(str);
		// Encode spaces as %20 and keep slashes unencoded
		str = replaceAll(str, "+", "%20");
		str = replaceAll(str, "%2F", "/");
		return str;
	}

	/**
	 * Each pass searches again from the start, so target must not contain src or the loop never
	 * ends.
	 */
	private String replaceAll(String in, String src, String target) {
		int i = 0;
		StringBuffer str = new StringBuffer(in);
		while ((i = str.toString().indexOf(src)) != -1)
			str.replace(i, i + src.length(), target);
		return str.toString();
	}

	/**
	 * Replaces each {n} with params[n]. A non-numeric index, an out-of-range index or "{}" is
	 * copied literally through the swallowed exception. A null parameter is appended as "null".
	 * Example: "{0} of {1}" with [3, 10] gives "3 of 10".
	 */
	public String formatBigTemplate(String template, Object[] params) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < template.length(); i++) {
			char c = template.charAt(i);
			if (c == '{') {
				int end = template.indexOf("}", i);
				if (end > i + 1) {
					try {
						Object param = params[Integer.parseInt(template.substring(i + 1, end))];
						sb.append(param == null ? param : param.toString());
						i = end;
						continue;
					} catch (Exception e) {
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A null argument means the current file, or the image directory when no file is current.
	 */
	protected File resolveRealFile(File dir) {
		if (dir == null) {
			if (currentFile != null)
				dir = currentFile;
			else
				dir = imageDirectory;
		}
		return dir;
	}

	/**
	 * Returns "" for a null, missing, empty or unreadable file.
	 */
	public String readTextFile(File file) {
		String str = "";
		if (file != null && file.exists() && file.length() > 0)
			try {
				str = IO.readTextFile(file);
			} catch (IOException e) {
				log("Error reading text file!", e);
			}
		return str;
	}

	protected void copyFile(File src, File dest) {
		try {
			IO.copyFile(src, dest, true);
		} catch (IOException e) {
			log("Error copying file!", e);
		}
	}

	/**
	 * Returns an empty array instead of propagating a listing error.
	 */
	public File[] listFiles(File dir, boolean recursive, File ignorePattern) {
		try {
			return engine.listFiles(dir, recursive, ignorePattern);
		} catch (IOException e) {
			log("Error while listing files!", e);
			return new File[0];
		}
	}

}
