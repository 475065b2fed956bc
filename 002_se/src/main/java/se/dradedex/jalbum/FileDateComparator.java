package se.dradedex.jalbum;

import java.io.File;

/**
 * Orders files by modification date, oldest first, equal dates by name. Optionally reversed and
 * with directories before files.
 */
public class FileDateComparator extends FileNameComparator {

	public FileDateComparator(boolean reverse, boolean dirsFirst) {
		super(reverse, dirsFirst);
	}

	protected int compareFiles(File f1, File f2) {
		// Long.compare avoids the int overflow of subtracting two times. Equal times fall back to
		// the name order.
		int c = Long.compare(f1.lastModified(), f2.lastModified());
		return c != 0 ? c : super.compareFiles(f1, f2);
	}
}
