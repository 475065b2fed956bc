/*
 * Opens a JSlideShow on three images of widths 10, 20 and 30 and presses its keys through the
 * show's first key listener. After each press it checks the width of the icon shown, which tells
 * which image is current.
 */
package se.dradedex.explorer;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;

/**
 * The slide show, under a display: it starts at the given object and steps with the keys.
 */
public class JSlideShowTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stepsThroughImages() throws Exception {
    // The images differ in width, which tells which one is shown.
    List objects = new ArrayList();
    // The factory gets no engine here; it only turns each file into an album object.
    AlbumObjectFactory factory = new AlbumObjectFactory(null);
    for (int i = 1; i <= 3; i++) {
      File f = tmp.newFile("img" + i + ".png");
      ImageIO.write(new BufferedImage(10 * i, 10, BufferedImage.TYPE_INT_RGB), "png", f);
      objects.add(factory.createInstance(f));
    }
    // The show starts at index 1, the 20-pixel image, not at the first one.
    JSlideShow show = new JSlideShow(objects, (AlbumObject) objects.get(1));
    try {
      show.setVisible(true);
      assertEquals(20, shownWidth(show));
      // From 20 the steps go: Right to 30, Home to 10, End to 30 and Left back to 20.
      press(show, KeyEvent.VK_RIGHT);
      assertEquals(30, shownWidth(show));
      press(show, KeyEvent.VK_HOME);
      assertEquals(10, shownWidth(show));
      press(show, KeyEvent.VK_END);
      assertEquals(30, shownWidth(show));
      press(show, KeyEvent.VK_LEFT);
      assertEquals(20, shownWidth(show));
    } finally {
      show.dispose();
    }
  }

  private static int shownWidth(JSlideShow show) {
    return show.imageLabel.getIcon().getIconWidth();
  }

  private static void press(JSlideShow show, int key) {
    // The listener is called directly on this thread, so the show has stepped by the time press
    // returns. The show must have at least one key listener, and the first one must handle these
    // keys.
    show.getKeyListeners()[0].keyPressed(new KeyEvent(show, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
  }
}
