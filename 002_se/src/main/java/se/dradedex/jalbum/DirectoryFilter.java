package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories (e.g. the skins in the skins folder), except hidden ones.
 */
public class DirectoryFilter implements FileFilter {
	public boolean accept(File f) {
		// A name starting with a dot, e.g. ".cache", counts as hidden.
		return f.isDirectory() && !f.getName().startsWith(".");
	}
}
