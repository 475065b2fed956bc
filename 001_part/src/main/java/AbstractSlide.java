import java.awt.Dimension;
import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import se.dradedex.jalbum.AlbumBean;

/**
 * Slide page helpers on a file's variables. A null file means the current file.
 */
public class AbstractSlide extends Common {

	/**
	 * The engine is handed up the chain to Common and its parents.
	 */
	public AbstractSlide(AlbumBean engine) {
		super(engine);
	}

	/**
	 * A file without its own variables falls back to current.
	 */
	private Map getVars(File file) {
		Map vars = (Map) fileVariables.get(resolveRealFile(file));
		return vars != null ? vars : current;
	}

	/** The file's comment, else its label. */
	public String getSlideTitle(File file) {
		Map vars = getVars(file);
		// An empty comment counts as missing, so the label is used.
		if (vars != null && !isEmptyString(vars.get("comment")))
			return vars.get("comment").toString();
		return getLabel(file);
	}

	/** "W x H" of the original (true) or of the slide image (false). */
	public String getFileDimension(File file, boolean original) {
		Map vars = getVars(file);
		String prefix = original ? "original" : "image";
		// Only the width decides whether a size is known, e.g. 400 and 300 give "400 x 300".
		if (vars == null || vars.get(prefix + "Width") == null)
			return null;
		return vars.get(prefix + "Width") + " x " + vars.get(prefix + "Height");
	}

	/** The original file's size, e.g. "35 KB" or "2.4 MB". */
	public String getFileSize(File file) {
		long size = resolveRealFile(file).length();
		// Below 1 MiB the size is rounded up to whole KB: 35000 bytes give 35 KB and 1 byte gives
		// 1 KB.
		if (size < 1024 * 1024)
			return ((size + 1023) / 1024) + " KB";
		// One decimal: 2516582 bytes give 2.4 MB.
		return (Math.round(size * 10.0 / (1024 * 1024)) / 10.0) + " MB";
	}

	public String getSlideDate(File file) {
		Map vars = getVars(file);
		return vars != null && vars.get("fileDate") != null ? vars.get("fileDate").toString() : null;
	}

	public String transformMetadataValue(String key, Object value) {
		// The key is not used; every value is only trimmed, and null stays null.
		return value == null ? null : value.toString().trim();
	}

	/** The "movieSlideDimension" setting, "WxH" (default 320x240). */
	public Dimension getMovieSlideSize() {
		String s = readUserVariableAsString("movieSlideDimension", imageDirectory, "320x240");
		// "x", space and "*" all separate, and lowercasing lets "X" work too: "1200X900" and "1200
		// * 900" both give 1200 by 900.
		StringTokenizer st = new StringTokenizer(s.toLowerCase(), "x *");
		return new Dimension(convertToInteger(st.nextToken()), convertToInteger(st.nextToken()));
	}

	/** The movie (copied next to the slide pages) as an embedded player. */
	public String getMovieBlock(String movieFileName, Dimension d) {
		return "<embed src=\"" + encodeUrlIfNecessary(movieFileName) + "\" width=\"" + d.width + "\" height=\""
				+ d.height + "\" autostart=\"true\" controller=\"true\"></embed>\n";
	}
}
