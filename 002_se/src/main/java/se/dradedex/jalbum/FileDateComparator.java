package se.dradedex.jalbum;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification date, oldest first, equal dates by name. Optionally reversed and
 * with directories before files.
 */
public class FileDateComparator implements Comparator {
	private boolean reverse;
	private boolean dirsFirst;

	public FileDateComparator(boolean reverse, boolean dirsFirst) {
		this.reverse = reverse;
		this.dirsFirst = dirsFirst;
	}

	public int compare(Object o1, Object o2) {
		File f1 = (File) o1;
		File f2 = (File) o2;
		if (dirsFirst && f1.isDirectory() != f2.isDirectory())
			return f1.isDirectory() ? -1 : 1;
		int c = Long.compare(f1.lastModified(), f2.lastModified());
		if (c == 0)
			c = f1.getName().compareToIgnoreCase(f2.getName());
		return reverse ? -c : c;
	}
}
