package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import se.dradedex.util.BeanBinder;

/**
 * Makes an album the way the console does, from a relative -directory (a folder in the working
 * directory, the program folder 002_se).
 */
public class JAlbumConsoleTest {
	/**
	 * Relative, so the console resolves it against the working directory, as a user's -directory
	 * would be.
	 */
	private File photos = new File("consoletest-photos");

	@After
	public void cleanUp() throws Exception {
		// The folder is in the program folder, not a temporary one, so each test must delete it.
		Fixtures.delete(photos);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void makesAlbum() throws Exception {
		File sub = new File(photos, "sub");
		sub.mkdirs();
		// Date order c, a, b differs from name order.
		Fixtures.jpeg(new File(photos, "a.jpg"), 1600, 1200, Color.ORANGE).setLastModified(2000000000000L);
		Fixtures.jpeg(new File(photos, "b.jpg"), 300, 400, Color.ORANGE).setLastModified(2100000000000L);
		Fixtures.jpeg(new File(photos, "c.jpg"), 200, 100, Color.ORANGE).setLastModified(1900000000000L);
		Fixtures.jpeg(new File(sub, "x.jpg"), 100, 100, Color.ORANGE).setLastModified(2000000000000L);
		Fixtures.jpeg(new File(sub, "y.jpg"), 100, 100, Color.ORANGE).setLastModified(2000000000000L);
		FileOutputStream out = new FileOutputStream(new File(photos, "comments.properties"));
		// Written as ISO-8859-1, the encoding of properties files.
		out.write("a.jpg=A fine caption\n".getBytes("ISO-8859-1"));
		out.close();
		// Lines starting with # are comments. The listed order is y, then x.
		Files.write(new File(sub, "albumfiles.txt").toPath(), "# custom order\ny.jpg\nx.jpg\n".getBytes("UTF-8"));
		// The folder is newer than every image, so by date it comes after b on page 2.
		sub.setLastModified(2200000000000L);

		// 2 columns by 1 row gives 2 thumbnails per page. 3 images and 1 folder fill 2 pages.
		new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] { "-directory", photos.getPath(),
				"-outputDirectory", "album", "-cols", "2", "-rows", "1", "-directoriesFirst", "false", "-imageLinking", "LinkOriginalsViaScaled", "-keepMetaData", "true" }));
		// Keeping metadata leaves no image file open, once the toolkit's image fetcher has closed
		// the files it read.
		String open = "";
		// Polls up to 50 times, 100 ms apart, about 5 s, until no open file lies under the photos
		// folder.
		for (int tries = 0; tries < 50 && open != null; tries++) {
			Thread.sleep(100);
			open = null;
			// Each entry links to an open file. Where /proc is missing, listFiles gives null and
			// the check passes at once.
			File[] fds = new File("/proc/self/fd").listFiles();
			for (int i = 0; fds != null && i < fds.length; i++) {
				if (fds[i].getCanonicalPath().startsWith(photos.getCanonicalPath()))
					open = fds[i].getCanonicalPath();
			}
		}
		assertNull(open, open);

		File album = new File(photos, "album");
		String index = read(new File(album, "index.html"));
		String index2 = read(new File(album, "index2.html"));
		// Two thumbnails per page, by date: c, a on the first page, b and the folder on the second.
		assertTrue(index, index.indexOf("thumbs/c.jpg") > 0 && index.indexOf("thumbs/c.jpg") < index.indexOf("thumbs/a.jpg"));
		assertTrue(index, index.contains("A fine caption") && index.contains("index2.html"));
		assertTrue(index2, index2.contains("thumbs/b.jpg") && index2.contains("sub/index.html"));
		String slide = read(new File(album, "slides/a.html"));
		// Via scaled images: the slide image links to the original.
		assertTrue(slide, slide.contains("A fine caption") && slide.contains("<a href=\"../../a.jpg\"><img src=\"a.jpg\""));
		BufferedImage thumb = ImageIO.read(new File(album, "thumbs/a.jpg"));
		// 1600x1200 is 4:3. A width of 124 gives 124 * 3 / 4 = 93 in height.
		assertEquals(124, thumb.getWidth());
		assertEquals(93, thumb.getHeight());
		assertEquals(800, ImageIO.read(new File(album, "slides/a.jpg")).getWidth());
		assertTrue(new File(album, "res/styles.css").exists());
		// The subfolder follows albumfiles.txt: y before x.
		String subIndex = read(new File(album, "sub/index.html"));
		assertTrue(subIndex, subIndex.indexOf("thumbs/y.jpg") > 0 && subIndex.indexOf("thumbs/y.jpg") < subIndex.indexOf("thumbs/x.jpg"));
		assertTrue(new File(album, "sub/slides/x.html").exists());
	}
}
