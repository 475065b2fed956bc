package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Choosing BPP in the main window's skin combo runs its onload.bsh, which shows the skin's
 * settings panel as the skin's tab; a setting changed there is saved in the project and, loaded
 * into a new window, reaches the pages the window makes.
 */
public class BPPOnLoadTest {
	static {
		// The program folder (skins/BPP) is 002_se; Maven runs the tests in 001_part.
		if (System.getProperty("progDir") == null)
			System.setProperty("progDir", new File("../002_se").getAbsolutePath());
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for onload.bsh (run on its own thread) to show the skin's tab. */
	private static JTextField skinTitle(JAlbumFrame frame) throws Exception {
		// Polls up to 200 times 50 ms, i.e. 10 seconds.
		for (int n = 0; n < 200 && frame.tabbedPanel.indexOfComponent(frame.appearancePanel) != 1; n++)
			Thread.sleep(50);
		assertEquals("BPP", frame.tabbedPanel.getTitleAt(1));
		// SkinPanel is in the default package and cannot be imported from a named one, so its
		// public field "title" is read by reflection.
		return (JTextField) frame.getSkinUI().getClass().getField("title").get(frame.getSkinUI());
	}

	@Test
	public void chosenSkinPanelSettingIsSavedAndMakesTheAlbum() throws Exception {
		File photos = tmp.newFolder("photos");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "a.jpg"));
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "b.jpg"));
		File project = new File(tmp.getRoot(), "trip.jap");
		// The windows keep their defaults and recent projects in the home folder.
		String home = System.getProperty("user.home");
		// The old value is put back at the end of the test.
		System.setProperty("user.home", tmp.getRoot().getPath());

		// The window starts on another skin.
		JAlbumFrame frame = new JAlbumFrame();
		assertEquals("Chameleon", frame.engine.getSkin());
		frame.skin.setSelectedItem("BPP");
		JTextField title = skinTitle(frame);
		assertEquals("SkinPanel", frame.getSkinUI().getClass().getName());
		// The skin panel holds six tabs.
		assertEquals(6, ((JTabbedPane) frame.getSkinUI().getComponent(0)).getTabCount());
		title.setText("Holiday");
		frame.directory.setText(photos.getPath());
		// Output goes into the photos folder, which is where index.html is read below.
		frame.sameDirectory.setSelected(true);
		assertTrue(frame.saveProject(project));
		frame.dispose();

		JAlbumFrame other = new JAlbumFrame();
		other.loadProject(project);
		assertEquals("Holiday", skinTitle(other).getText());
		other.makeAlbumButton_actionPerformed(null);
		// Waits up to 60 seconds for the album to be made.
		other.processThread.join(60000);
		// No error may have been reported while making the album.
		assertEquals("", other.errorBuffer.toString());
		String index = new String(Files.readAllBytes(new File(photos, "index.html").toPath()), "UTF-8");
		assertTrue(index, index.contains("<title>Holiday</title>"));
		other.dispose();
		System.setProperty("user.home", home);
	}
}
