package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets (.css files) of a skin's styles folder.
 */
public class StyleFileFilter implements FileFilter {
	public boolean accept(File f) {
		// Case is ignored, so "Dark.CSS" counts; a folder named "x.css" does not.
		return f.isFile() && f.getName().toLowerCase().endsWith(".css");
	}
}
