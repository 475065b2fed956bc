import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.jalbum.JAlbumConsole;
import se.dradedex.util.BeanBinder;

/**
 * The console makes an album with the BPP skin: pages by Index and Slide, images framed by the
 * skin's frame handlers, and a folder's variables.properties (another frame there) and
 * meta.properties (its header) taking effect.
 */
public class BPPAlbumTest {
	static {
		// The program folder (skins/BPP) is 002_se; Maven runs the tests in 001_part.
		if (System.getProperty("progDir") == null)
			System.setProperty("progDir", new File("../002_se").getAbsolutePath());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void writeJpeg(File f) throws Exception {
		// A 300x200 (3:2) picture, yellow on its left 60 pixels, blue elsewhere.
		BufferedImage bi = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 300, 200);
		g.setColor(Color.YELLOW);
		g.fillRect(0, 0, 60, 200);
		g.dispose();
		ImageIO.write(bi, "jpg", f);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void consoleMakesFramedAlbumWithBPP() throws Exception {
		File photos = tmp.newFolder("photos");
		File sub = new File(photos, "sub");
		sub.mkdir();
		writeJpeg(new File(photos, "a.jpg"));
		writeJpeg(new File(photos, "b.jpg"));
		writeJpeg(new File(sub, "c.jpg"));
		// No frame of that name: thumbnails in "sub" stay plainly scaled.
		FileWriter w = new FileWriter(new File(sub, "variables.properties"));
		w.write("thumbnailFrameType=none\n");
		w.close();
		// The header shows on sub's index and in its folder thumbnail's tooltip.
		w = new FileWriter(new File(sub, "meta.properties"));
		w.write("folderHeader=Beach days\n");
		w.close();
		File album = new File(tmp.getRoot(), "album");

		// With random folder icons on, sub holds only c.jpg, so the pick is fixed and
		// c_folderthumb.jpg can be checked; "-user.title" sets the "title" setting.
		new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] { "-directory", photos.getPath(),
				"-outputDirectory", album.getPath(), "-skin", "BPP", "-thumbSize", "100x100",
				"-imageSize", "400x400", "-user.title", "Holiday", "-user.chooseRandomIconForFolder", "true" }));

		String index = read(new File(album, "index.html"));
		assertTrue(index, index.contains("<title>Holiday</title>"));
		// The top folder's path bar shows the album title, not "photos".
		assertTrue(index, index.contains("<a class=\"path\" href=\"index.html\">Holiday</a>"));
		assertTrue(index, index.contains("<div class=\"frame\"><a href=\"slides/a.html\""));
		// The folder's thumbnail is made by Index from a picture in it, with the folder frame.
		assertTrue(index, index.contains("title=\"sub * Beach days * (1 slides)\"><img src=\"sub/bpp/c_folderthumb.jpg\" width=\"66\""));
		String subIndex = read(new File(album, "sub/index.html"));
		assertTrue(subIndex, subIndex.contains("<div class=\"header\">Beach days</div>"));
		String slide = read(new File(album, "slides/a.html"));
		// The slide page states the framed 200x200 size, not the plain 300x200.
		assertTrue(slide, slide.contains("<img src=\"a.jpg\" width=\"200\" height=\"200\""));
		// No icon set chosen, so the "default" set is linked.
		assertTrue(slide, slide.contains("res/actions/default/download.gif"));

		// The frames crop to the square boxes; plain, the images would be 100x66 and 300x200.
		BufferedImage thumb = ImageIO.read(new File(album, "thumbs/a.jpg"));
		assertEquals(66, thumb.getWidth());
		assertEquals(66, thumb.getHeight());
		BufferedImage scaled = ImageIO.read(new File(album, "slides/a.jpg"));
		assertEquals(200, scaled.getWidth());
		assertEquals(200, scaled.getHeight());
		// Plain scaling: 300x200 into a 100x100 box gives 100x66.
		BufferedImage subThumb = ImageIO.read(new File(album, "sub/thumbs/c.jpg"));
		assertEquals(100, subThumb.getWidth());
		assertEquals(66, subThumb.getHeight());
	}
	@Test
	public void consoleLinksEveryPageWithNonSquareThumbnails() throws Exception {
		// A 200x150 (4:3) thumbnail box, so framed thumbnails are not square.
		File photos = tmp.newFolder("photos");
		new File(photos, "sub").mkdir();
		new File(photos, "fold").mkdir();
		writeJpeg(new File(photos, "a.jpg"));
		writeJpeg(new File(photos, "sub/four.jpg"));
		writeJpeg(new File(photos, "fold/five.jpg"));
		// Named as a movie but not one, so it has no .THM still and its slide takes the
		// movieSlideDimension setting.
		Files.write(new File(photos, "clip.avi").toPath(), "no movie".getBytes());
		// Only sub's slide captions show the file name.
		Files.write(new File(photos, "sub/variables.properties").toPath(), "slideCaptionContent=FileName\n".getBytes());
		// Its missing icon falls back to the blank folder icon, which is framed to 4:3 too.
		Files.write(new File(photos, "fold/meta.properties").toPath(), "folderIcon=gone.jpg\n".getBytes());
		File album = new File(tmp.getRoot(), "album");

		new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] { "-directory", photos.getPath(),
				"-outputDirectory", album.getPath(), "-skin", "BPP", "-thumbSize", "200x150",
				"-user.movieSlideDimension", "1200x900" }));

		// The movie has no still: its unlinked icon's caption links its slide page.
		String index = read(new File(album, "index.html"));
		assertTrue(index, index.contains("<a href=\"slides/clip.html\">clip</a>"));
		String clip = read(new File(album, "slides/clip.html"));
		assertTrue(clip, clip.contains("<a href=\"a.html\">Previous page</a>"));
		assertTrue(clip, clip.contains("<a href=\"../index.html\">Up one level</a>"));
		// The movie's frame keeps its 4:3 size, written without digit grouping.
		assertTrue(clip, clip.contains("<td align=\"center\" width=\"1200\" height=\"900\">"));
		// Slides of sub lie in sub/slides, so "../index.html" is sub's own index.
		String four = read(new File(album, "sub/slides/four.html"));
		assertTrue(four, four.contains("<a href=\"../index.html\">Up one level</a>"));
		assertTrue(four, four.contains("<div class=\"caption\">four.jpg</div>"));
	}
}
