/*
 * Checks three album file rules against real files in a temporary folder. The first is which files
 * and folders AlbumFileFilter accepts; the second is the orders the name and date comparators
 * give; the third is that removing a filter from an AlbumBean needs the index it was added under.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlbumFileRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void albumFileFilterRules() throws Exception {
		File dir = tmp.getRoot();
		File out = tmp.newFolder("album");
		File sub = tmp.newFolder("sub");
		AlbumBean bean = new AlbumBean();
		// The filter is given the output folder out, which it must refuse, and the bean's ignore
		// pattern.
		AlbumFileFilter withDirs = new AlbumFileFilter(bean, out, bean.getIgnorePattern());
		// The extension is matched regardless of case, a video file counts as well, a name
		// starting with a dot is refused, and a text file is refused.
		assertTrue(withDirs.accept(tmp.newFile("a.JPG")));
		assertTrue(withDirs.accept(tmp.newFile("clip.avi")));
		assertFalse(withDirs.accept(tmp.newFile(".hidden.jpg")));
		assertFalse(withDirs.accept(tmp.newFile("notes.txt")));
		assertTrue(withDirs.accept(sub));
		assertFalse(withDirs.accept(out));
		// With no output folder and an empty ignore pattern, the same sub folder is refused.
		assertFalse(new AlbumFileFilter(bean, null, "").accept(sub));
		// The include pattern is set on the bean after the filter was made, and the filter still
		// obeys it, so it reads the pattern when accept runs.
		bean.setIncludePattern("a\\..*");
		assertFalse(withDirs.accept(new File(dir, "clip.avi")));
		assertTrue(withDirs.accept(new File(dir, "a.JPG")));
	}

	@Test
	public void comparatorsOrder() throws Exception {
		File b = tmp.newFile("b.jpg");
		File a = tmp.newFile("A.jpg");
		File d = tmp.newFolder("d");
		// The times are A 3,000,000,000 ms, folder d 2,000,000,000 ms and b 1,000,000,000 ms.
		a.setLastModified(3000000000L);
		b.setLastModified(1000000000L);
		d.setLastModified(2000000000L);
		File[] files = { a, b, d };
		// (false, true) gives the folder first, then A before b; (true, false) gives the folder
		// first, then b before A.
		Arrays.sort(files, new FileNameComparator(false, true));
		assertArrayEquals(new File[] { d, a, b }, files);
		Arrays.sort(files, new FileNameComparator(true, false));
		assertArrayEquals(new File[] { d, b, a }, files);
		// (false, false) sorts by time alone from oldest to newest: b, d, a. (true, true) puts the
		// folder first and then goes from newest to oldest: a before b.
		Arrays.sort(files, new FileDateComparator(false, false));
		assertArrayEquals(new File[] { b, d, a }, files);
		Arrays.sort(files, new FileDateComparator(true, true));
		assertArrayEquals(new File[] { d, a, b }, files);
	}

	@Test
	public void removeFilterRemovesTheRegisteredFilter() {
		AlbumBean bean = new AlbumBean();
		JAFilter f = new JAFilter() {
			public String getName() { return "f"; }
			public String getDescription() { return "f"; }
			public BufferedImage filter(BufferedImage bi, Map vars) { return bi; }
		};
		// The filter is added under 5, so removing it under 2 returns false. Removing it under 5
		// returns true and leaves nothing under 5.
		bean.addFilter(f, 5);
		assertFalse(bean.removeFilter(f, 2));
		assertTrue(bean.removeFilter(f, 5));
		assertFalse(bean.filterIterator(5).hasNext());
	}
}
