package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * Accepts images, media files and directories, except the album's output directory and names
 * matching the ignore pattern (a regular expression, e.g. "\..*" for hidden files).
 */
public class MediaOrDirectoryFileFilter implements FileFilter {
	/** The output directory; a relative one lies in the folder being listed. */
	File outputDir;
	Pattern ignore;

	public MediaOrDirectoryFileFilter(File outputDir, String ignorePattern) {
		this.outputDir = outputDir;
		// A null or empty pattern ignores nothing.
		if (ignorePattern != null && ignorePattern.length() > 0)
			ignore = Pattern.compile(ignorePattern);
	}

	public boolean accept(File f) {
		// matches() needs the whole name to match, e.g. "\..*" matches ".hidden" but not "a.b".
		if (ignore != null && ignore.matcher(f.getName()).matches())
			return false;
		if (f.isDirectory()) {
			if (outputDir == null)
				return true;
			// A relative output folder such as "album" is left out in every listed folder, not
			// just one.
			File out = outputDir.isAbsolute() ? outputDir : new File(f.getParentFile(), outputDir.getPath());
			// Absolute forms are compared, so relative and absolute paths to the same folder
			// match.
			return !f.getAbsoluteFile().equals(out.getAbsoluteFile());
		}
		// Ignored names aside, only supported images and media files pass.
		return FileFilters.isFileSupported(f) || FileFilters.isMediaFile(f);
	}
}
