package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the BeanShell scripts (.bsh files) of the tools folder.
 */
public class ToolFileFilter implements FileFilter {
	public boolean accept(File f) {
		// Case is ignored, so "Tool.BSH" counts; a folder named "x.bsh" does not.
		return f.isFile() && f.getName().toLowerCase().endsWith(".bsh");
	}
}
