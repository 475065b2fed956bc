import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.jalbum.AlbumBean;

/**
 * Reads colours and the background image of the album's style sheet (the "body" rule of
 * skins/BPP/styles/&lt;style&gt;), for frames that take them over ($style... values in .xbp files),
 * and the background images the settings name per folder.
 */
public class BPPStyleSheet extends Base {

	public BPPStyleSheet(AlbumBean engine) {
		super(engine);
	}

	/** The declarations of the style sheet's body rule, "" if there is none. */
	private String getBodyRule() throws IOException {
		// The sheet is re-read on every call; a missing sheet gives "", so every value is null.
		File styleFile = new File(skinDirectory, "styles/" + engine.getStyle());
		if (!styleFile.exists())
			return "";
		// "body" must follow the start, whitespace, "," or "}", so "tbody" or "#body" never match;
		// only the first body rule counts.
		Matcher m = Pattern.compile("(?is)(^|[\\s,}])body\\s*\\{([^}]*)\\}").matcher(readTextFile(styleFile));
		return m.find() ? m.group(2) : "";
	}

	/** The value of a declaration of the body rule, or null. */
	private String getBodyValue(String regex) throws IOException {
		// The name must follow ";" or whitespace, so "color" never matches inside
		// "background-color"; the value runs to the next ";".
		Matcher m = Pattern.compile("(?is)(^|[;\\s])" + regex + "\\s*:\\s*([^;]+)").matcher(getBodyRule());
		return m.find() ? m.group(2).trim() : null;
	}

	/**
	 * The style sheet's page background colour; the same for every level.
	 */
	public String extractStyleSheetBackgroundColor(File folder, int applyLevel) throws IOException {
		// The folder and level are not used.
		return getBodyValue("background-color");
	}

	public String extractStyleSheetForegroundColor(File folder) throws IOException {
		return getBodyValue("color");
	}

	/**
	 * The style sheet's page background image (url(...) relative to the styles folder), or null.
	 */
	public File extractStyleSheetBackgroundImage(File folder, int applyLevel) throws IOException {
		// "background" or "background-image", whichever comes first in the rule.
		String bg = getBodyValue("background(?:-image)?");
		if (bg == null)
			return null;
		// Takes the path inside url(...), with or without quotes.
		Matcher m = Pattern.compile("url\\(\\s*['\"]?([^'\")]+)").matcher(bg);
		if (!m.find())
			return null;
		File f = new File(new File(skinDirectory, "styles"), m.group(1));
		return f.exists() ? f : null;
	}

	/**
	 * The background image a setting (e.g. "indexBackgroundImage") names for a folder, relative
	 * to that folder unless absolute; null if unset or missing.
	 */
	public File getBackgroundImageFile(String key, File dir) {
		String name = readUserVariableAsString(key, dir, null);
		if (name == null)
			return null;
		File f = new File(name);
		// A relative name is resolved in dir, e.g. "bg.jpg" gives dir/bg.jpg.
		if (!f.isAbsolute())
			f = new File(dir, name);
		return f.exists() ? f : null;
	}
}
