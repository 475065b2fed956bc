import java.awt.Dimension;
import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import se.dradedex.jalbum.AlbumBean;

/**
 * Helpers shared by the index and slide page helpers and the frame handler: titles, captions,
 * icon sets, generated-image paths and the HTML blocks for framed images and action icons.
 */
public class Common extends BPPStyleSheet {

	/** Voice notes are files with the image's (or, inside a folder, the folder's) base name. */
	private static final String[] VOICE_EXTENSIONS = { ".wav", ".mp3" };

	public Common(AlbumBean engine) {
		super(engine);
	}

	/**
	 * The folder's title from its meta.properties; the album title (setting "title") for the top
	 * folder; else the folder name.
	 */
	public String getDirectoryTitle(File dir) {
		String title = readFromFolderMetadata("title", dir);
		// Only the top folder falls back to the album title; an empty title counts as missing.
		if (isEmptyString(title) && isTopLevelFolder(dir))
			title = readUserVariableAsString("title", dir, null);
		return isEmptyString(title) ? dir.getName() : title;
	}

	/** Longest folder title shown on the path bar; 0 or less shows titles whole. */
	public int getMaximumFolderLengthOnTopPathBar() {
		return readUserVariableAsInteger("maximumFolderLengthOnTopPathBar", imageDirectory, 0);
	}

	/**
	 * The voice note of an image (same base name, .wav or .mp3, next to it) or of a folder (the
	 * folder's name, inside it), or null.
	 */
	public File getOriginalVoiceAnnotationFile(File file) {
		file = resolveRealFile(file);
		File dir = file.isDirectory() ? file : file.getParentFile();
		// "x.jpg" gives base "x", so x.wav or x.mp3 next to it; a folder "trip" looks for trip.wav
		// inside itself.
		String base = file.isDirectory() ? file.getName() : replaceFileExtension(file.getName(), "");
		for (int i = 0; i < VOICE_EXTENSIONS.length; i++) {
			File f = new File(dir, base + VOICE_EXTENSIONS[i]);
			if (f.exists())
				return f;
		}
		return null;
	}

	public Dimension getAudioConsoleSize() {
		// A fixed size, the same for every file.
		return new Dimension(145, 60);
	}

	public boolean isInsideAlbum(File file) {
		if (file == null || rootImageDirectory == null)
			return false;
		String root = rootImageDirectory.getAbsolutePath();
		String path = file.getAbsolutePath();
		// The separator is appended so that a sibling "/photos2" is not taken as inside "/photos";
		// the root itself counts.
		return path.equals(root) || path.startsWith(root + File.separator);
	}

	/** Counterpart of Index.getHeaderContent: footer.inc plus the meta "folderFooter". */
	public String getFooterContent(File dir, boolean clearHtml) {
		// A null dir reads footer.inc from imageDirectory.
		File f = new File(dir != null ? dir : imageDirectory, "footer.inc");
		String footer = f.exists() ? readTextFile(f) : null;
		String s = appendString(footer, readFromFolderMetadata("folderFooter", dir), clearHtml);
		// HTML is cleared after joining, so it is removed from both parts.
		return clearHtml ? clearHtmlCode(s) : s;
	}

	/**
	 * Joins the parts a setting lists for a file (Title (its label), FileName, Comment, Date; separated by
	 * , ; | or ~), read in the file's folder.
	 */
	public String getThumbnailInfoImpl(File file, String key, String defaultValue, boolean clearHtml) {
		Map vars = (Map) fileVariables.get(file);
		// The setting is read for the file's own folder, so a folder's variables.properties can
		// change it.
		String optionList = readUserVariableAsString(key, file.getParentFile(), defaultValue);
		StringTokenizer st = new StringTokenizer(optionList, ",;|~");
		String s = "";
		while (st.hasMoreTokens()) {
			// Options are trimmed and case-insensitive; unknown ones are skipped.
			String option = st.nextToken().trim().toLowerCase();
			Object value = null;
			if (option.equals("title"))
				value = getLabel(file);
			else if (option.equals("filename"))
				value = getFileName(file);
			else if (option.equals("comment") && vars != null)
				value = vars.get("comment");
			else if (option.equals("date") && vars != null)
				value = vars.get("fileDate");
			if (value != null)
				s = appendString(s, value.toString(), clearHtml);
		}
		return clearHtml ? clearHtmlCode(s) : s;
	}

	/** The icon set (folder under res/actions/) chosen for a folder. */
	public String getIconSet(File dir) {
		return readUserVariableAsString("iconSet", dir, "default");
	}

	/** The icon set's URL as seen from the current page. */
	public String getIconSetPath(File dir) {
		// e.g. resPath + "/actions/default" when no icon set is chosen.
		return resPath + "/actions/" + getIconSet(dir);
	}

	/** Folder, relative to a folder's output, of the images this skin generates; ends with "/". */
	public String getBPPGeneratedImageDirectory() {
		return "bpp/";
	}

	/** "x.jpg" with "_folderthumb.jpg" gives "x_folderthumb.jpg". */
	public String replaceFileExtension(String name, String suffix) {
		int i = name.lastIndexOf('.');
		int slash = name.lastIndexOf('/');
		// A dot counts only after the last "/", so "a.b/c" keeps its whole name; "x.jpg" with ""
		// gives "x".
		return (i > slash ? name.substring(0, i) : name) + suffix;
	}

	public File ensureParentFoldersExist(File file) {
		// The result of mkdirs is not checked; the same file is returned for chaining.
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * An image in a frame box, linked to href when there is one and the block is active. The third
	 * argument is not used.
	 */
	public String getFrameBlock(String img, String href, boolean unused, String tooltip, Dimension d, boolean active) {
		// The tooltip is stripped of HTML and used as both title and alt.
		String t = tooltip == null ? "" : clearHtmlCode(tooltip);
		StringBuffer sb = new StringBuffer("<div class=\"frame\">");
		// Without href or when inactive, the image is shown unlinked.
		boolean link = active && !isEmptyString(href);
		if (link)
			sb.append("<a href=\"" + href + "\" title=\"" + t + "\">");
		sb.append("<img src=\"" + img + "\" width=\"" + d.width + "\" height=\"" + d.height + "\" alt=\"" + t
				+ "\" border=\"0\"/>");
		if (link)
			sb.append("</a>");
		sb.append("</div>");
		return sb.toString();
	}

	public String getActionBlock(String href, String tooltip, String iconUrl) {
		// No extra attributes on the link or the icon.
		return getActionBlock(href, null, tooltip, iconUrl, null);
	}

	/**
	 * An icon linked to href; without href the icon alone (disabled action).
	 */
	public String getActionBlock(String href, String linkAttrs, String tooltip, String iconUrl, String imgAttrs) {
		String t = tooltip == null ? "" : clearHtmlCode(tooltip);
		String img = "<img src=\"" + iconUrl + "\" alt=\"" + t + "\" title=\"" + t + "\" border=\"0\""
				+ (imgAttrs != null ? " " + imgAttrs : "") + "/>";
		// An empty href gives the bare icon, so a disabled action keeps its place.
		if (isEmptyString(href))
			return img;
		return "<a href=\"" + href + "\"" + (linkAttrs != null ? " " + linkAttrs : "") + ">" + img + "</a>";
	}

	public String getThumbnailTooltip(File file) {
		Map cache = getVariableContainer(file);
		String key = "CacheKey_ThumbnailTooltip";
		// Worked out once per file and kept in its variable container under this key.
		if (!cache.containsKey(key))
			cache.put(key, getThumbnailInfoImpl(file, "thumbnailTooltipContent", "FileName|Comment", true));
		return (String) cache.get(key);
	}

	/** The still of a movie: the file with its base name and ".THM" next to it, or null. */
	public File getMovieThumbnailFile(File movie) {
		// "clip.avi" gives "clip.THM", in the same folder.
		File f = new File(movie.getParentFile(), replaceFileExtension(movie.getName(), ".THM"));
		return f.exists() ? f : null;
	}

	/**
	 * The "externalHomePath" setting; a relative path seen from a slide page gets "../".
	 */
	public String getExternalHomePath(boolean fromSlide) {
		String path = readUserVariableAsString("externalHomePath", rootImageDirectory, null);
		// URLs with "://" and paths starting with "/" are left alone; "home.html" becomes
		// "../home.html" from a slide page, which lies one folder down.
		if (path != null && fromSlide && path.indexOf("://") == -1 && !path.startsWith("/"))
			path = "../" + path;
		return path;
	}
}
