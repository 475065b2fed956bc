package se.dradedex.jalbum;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case. Optionally reversed and with directories before files.
 */
public class FileNameComparator implements Comparator {
	private boolean reverse;
	private boolean dirsFirst;

	public FileNameComparator(boolean reverse, boolean dirsFirst) {
		this.reverse = reverse;
		this.dirsFirst = dirsFirst;
	}

	public int compare(Object o1, Object o2) {
		File f1 = (File) o1;
		File f2 = (File) o2;
		// Directories are put first before reversing, so they stay first in reversed order too.
		if (dirsFirst && f1.isDirectory() != f2.isDirectory())
			return f1.isDirectory() ? -1 : 1;
		int c = compareFiles(f1, f2);
		// Only the order from compareFiles is reversed, for names and dates alike.
		return reverse ? -c : c;
	}

	/** The order of two files before reversing. */
	protected int compareFiles(File f1, File f2) {
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
