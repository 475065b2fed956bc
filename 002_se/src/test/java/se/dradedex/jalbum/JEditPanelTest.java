package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peldavik.component.dnd.FileDropEvent;
import photoorganizer.formats.StrippedJpeg;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;

/**
 * The image Edit tab of the main window, under a display, on JPEGs with four coloured quarters.
 */
public class JEditPanelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private JAlbumFrame frame;
  private JEditPanel edit;
  /** Messages of the dialogs the watcher answered with OK. */
  private List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
  private Thread closer;

  @Before
  public void openFrame() throws Exception {
    edt(() -> {
      frame = new JAlbumFrame();
      frame.pack();
      frame.setVisible(true);
      frame.tabbedPanel.setSelectedComponent(frame.editPanel);
    });
    edit = frame.editPanel;
    closer = Fixtures.answerOk(dialogs);
  }

  @After
  public void closeFrame() throws Exception {
    closer.interrupt();
    frame.setExitOnClose(false);
    edt(() -> frame.dispose());
  }

  private static void edt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  private static void key(JComponent c, int code) {
    // Runs the action bound to the bare key with a null event. If nothing is bound to that key,
    // getActionForKeyStroke returns null and this throws.
    c.getActionForKeyStroke(KeyStroke.getKeyStroke(code, 0)).actionPerformed(null);
  }

  /**
   * Red, green / blue, white quarters, shaded, with Huffman tables optimised for this image data
   * (as cameras and other programs write them).
   */
  private static File image(File f) throws Exception {
    BufferedImage bi = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
    // The quarter index is (top ? 0 : 2) + (left ? 0 : 1), giving red top left, green top right,
    // blue bottom left and white bottom right. The mask shades each channel to 255 - (x + y) %
    // 100. For example, (0,0) gives 255, so it is full red, and (99,0) gives 156, so it is
    // 0x9c0000.
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 400; x++)
        bi.setRGB(x, y, colors[(y < 100 ? 0 : 2) + (x < 200 ? 0 : 1)] & (0x010101 * (255 - (x + y) % 100)));
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    JPEGImageWriteParam param = new JPEGImageWriteParam(null);
    param.setOptimizeHuffmanTables(true);
    try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(bi, null, null), param);
    }
    writer.dispose();
    // A fixed modification time, so the tests can check that edits and comment writes keep it.
    f.setLastModified(1500000000000L);
    return f;
  }

  /** The colour of the top left corner, rounded to full channels; the file must decode without warnings. */
  private static int topLeft(File f) throws Exception {
    ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
    List<String> warnings = new ArrayList<>();
    reader.addIIOReadWarningListener((r, warning) -> warnings.add(warning));
    try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
      reader.setInput(in);
      BufferedImage bi = reader.read(0);
      // Any read warning fails here, so a rewritten file must decode cleanly, not just partly.
      assertEquals(Collections.emptyList(), warnings);
      // Keeps only the top bit of each channel, so small JPEG errors don't change the result. At
      // (4,4) the shade is 247, so a red corner gives 0x800000.
      return bi.getRGB(4, 4) & 0x808080;
    } finally {
      reader.dispose();
    }
  }

  @Test
  public void turnsCommentsAndUndoesImagesOfTheAlbum() throws Exception {
    File photos = tmp.newFolder("photos");
    File a = image(new File(photos, "a.jpg"));
    File b = image(new File(photos, "b.jpg"));
    // b is newer, so it sorts after a and a is the first image shown.
    b.setLastModified(1600000000000L);
    edt(() -> {
      frame.directory.setText(photos.getPath());
      edit.getImagesButton_actionPerformed(null);
    });
    assertEquals(2, edit.files.length);
    assertEquals(a, edit.editingFile);
    // The preview shows the image scaled to fit.
    for (int i = 0; i < 50 && edit.imageLabel.getIcon() == null; i++)
      Thread.sleep(100);
    int previewWidth = edit.imageLabel.getIcon().getIconWidth();
    assertTrue(previewWidth + " " + edit.previewPanel.getWidth(), previewWidth > 100 && previewWidth <= edit.previewPanel.getWidth());
    // The scroll bar under it fits in the tab.
    assertTrue(edit.scroller.getBounds() + " " + edit.getWidth(), (long) edit.scroller.getX() + edit.scroller.getWidth() <= edit.getWidth());

    // Each operation turns the pixels and keeps the date; Undo brings back the red corner.
    int[][] opsAndCorner = {{5, 0x000080}, {7, 0x008000}, {1, 0x008000}, {2, 0x000080}};
    for (int[] op : opsAndCorner) {
      edt(() -> {
        if (op[0] == 5) edit.rotateRightButton_actionPerformed(null);
        if (op[0] == 7) edit.rotateLeftButton_actionPerformed(null);
        if (op[0] == 1) edit.mirrorButton_actionPerformed(null);
        if (op[0] == 2) edit.flipButton_actionPerformed(null);
      });
      assertEquals("op " + op[0], op[1], topLeft(a));
      assertEquals(op[0] > 2 ? 200 : 400, ImageIO.read(a).getWidth());
      assertEquals(1500000000000L, a.lastModified());
      edt(() -> edit.undoButton_actionPerformed(null));
      assertEquals(0x800000, topLeft(a));
    }
    assertEquals(1, dialogs.size());

    // "Write to image": the euro sign is not in ISO-8859-1, so the comment is written as UTF-8.
    String comment = "Sunset at the pier \u20ac";
    edt(() -> {
      frame.textEncoding.setSelectedItem("ISO-8859-1");
      edit.commentArea.setText(comment);
      edit.writeButton_actionPerformed(null);
    });
    // Decoding the file as ISO-8859-1 maps each byte to one char, so the comment's UTF-8 bytes,
    // including the three for the euro sign, show up as a substring.
    assertTrue(new String(Files.readAllBytes(a.toPath()), "ISO-8859-1").contains(new String(comment.getBytes("UTF-8"), "ISO-8859-1")));
    assertEquals(1500000000000L, a.lastModified());
    // An edited comment is saved in comments.properties when going to another image (Tab in the
    // comment area goes to the next image, Page Up to the one before).
    edt(() -> {
      // Tab moves to b and the comment is set on b. Page Up then goes back to a, and leaving b is
      // what saves its comment.
      key(edit.commentArea, KeyEvent.VK_TAB);
      edit.commentArea.setText("Pier");
      key(edit, KeyEvent.VK_PAGE_UP);
    });
    File props = new File(photos, "comments.properties");
    assertEquals("Pier", IO.readMapFile(props).get("b.jpg"));
    assertEquals(a, edit.editingFile);

    // With auto-write on, leaving the comment area saves the comment and writes it into the image.
    edt(() -> {
      frame.prefsPanel.autoWriteCommentsToFile.setSelected(true);
      edit.commentArea.setText("Sunset");
      // The focus listeners are called directly, so the test does not depend on the window
      // actually holding keyboard focus.
      for (FocusListener l : edit.commentArea.getFocusListeners())
        l.focusLost(new FocusEvent(edit.commentArea, FocusEvent.FOCUS_LOST));
    });
    assertEquals("Sunset", IO.readMapFile(props).get("a.jpg"));
    assertTrue(new String(Files.readAllBytes(a.toPath()), "ISO-8859-1").contains("Sunset"));

    // The next album, made inside the image folder, shows the comments as captions.
    File album = new File(photos, "album");
    // The album is built in the subfolder photos/album. This is why the output directory is set
    // below before getting the images again.
    new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] {"-directory", photos.getPath(),
        "-outputDirectory", "album", "-writeUTF8", "true"}));
    String slideA = new String(Files.readAllBytes(new File(album, "slides/a.html").toPath()), "UTF-8");
    String slideB = new String(Files.readAllBytes(new File(album, "slides/b.html").toPath()), "UTF-8");
    assertTrue(slideA + slideB, slideA.contains("Sunset") && slideB.contains("Pier"));
    // Getting the images again leaves out the album's own images.
    edt(() -> {
      frame.outputDirectory.setText("album");
      edit.getImagesButton_actionPerformed(null);
    });
    assertEquals(2, edit.files.length);
  }
  @Test
  public void dropsRenamesAndTellsOfAnEmptyFolder() throws Exception {
    File photos = tmp.newFolder("photos");
    File a = image(new File(photos, "a.jpg"));
    File p = new File(photos, "p.png");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", p);
    File c = image(new File(photos, "c.jpg"));
    File notes = tmp.newFile("notes.doc");
    // Dropped files the album would not take are left out; the list follows the date order.
    edt(() -> edit.this_filesDropped(new FileDropEvent(edit, Arrays.asList(p, notes, a))));
    // notes.doc is left out. a keeps its older fixed time, so it comes before the newer p.png even
    // though it was dropped after it.
    assertEquals(Arrays.asList(a, p), Arrays.asList(edit.files));

    // Only the base name is edited; a name already taken is refused.
    edt(() -> {
      edit.fileNameField.setText("beach");
      edit.renameFileButton_actionPerformed(null);
    });
    File beach = new File(photos, "beach.jpg");
    assertTrue(beach.exists() && !a.exists());
    edt(() -> {
      edit.fileNameField.setText("c");
      edit.renameFileButton_actionPerformed(null);
    });
    // The refused rename shows the only dialog so far and leaves both files in place.
    assertEquals(Arrays.asList((Object) "The file c.jpg already exists"), dialogs);
    assertTrue(beach.exists() && c.exists());
    // A name the file system refuses is told of, and the panel stays on the file.
    String tooLong = "x".repeat(300);
    edt(() -> {
      edit.fileNameField.setText(tooLong);
      edit.renameFileButton_actionPerformed(null);
    });
    assertEquals(beach, edit.editingFile);
    assertEquals(Arrays.asList(beach, p), Arrays.asList(edit.files));
    assertEquals("The file could not be renamed to " + tooLong + ".jpg", dialogs.get(1));

    // Other types than JPEG get their comment in a text file of the same name.
    edt(() -> {
      // Value 1 selects the second file, p.png.
      edit.scroller.setValue(1);
      edit.commentArea.setText("Logo");
      edit.writeButton_actionPerformed(null);
    });
    assertEquals("Logo", IO.readTextFile(new File(photos, "p.txt")));

    File empty = tmp.newFolder("empty");
    edt(() -> edit.this_filesDropped(new FileDropEvent(edit, Arrays.asList(empty))));
    assertEquals(Msg.getString("edit.noFilesLoadedInfo"), edit.locationLabel.getText());
    // The status bar is left holding a single space, not an empty string.
    assertEquals(" ", frame.statusBar.getText());
  }

  @Test
  public void savesOnlyEditedCommentsAndTellsWhenOneCannotBeSaved() throws Exception {
    File photos = tmp.newFolder("photos");
    File a = image(new File(photos, "a.jpg"));
    image(new File(photos, "b.jpg")).setLastModified(1600000000000L);
    // Puts the comment into a through a copy, because the transform writes to another file.
    StrippedJpeg jpeg = new StrippedJpeg(a);
    jpeg.setComment("Beach");
    File commented = tmp.newFile("commented.jpg");
    jpeg.transform(commented.getPath(), StrippedJpeg.COMMENT);
    Files.copy(commented.toPath(), a.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The copy gave a a new modification time, so the fixed one is set back.
    a.setLastModified(1500000000000L);
    // Kept to prove that leaving an unedited comment does not rewrite the image.
    byte[] bytes = Files.readAllBytes(a.toPath());
    // Going on to the next image without editing writes nothing, even with auto-write on.
    edt(() -> {
      frame.prefsPanel.autoWriteCommentsToFile.setSelected(true);
      frame.directory.setText(photos.getPath());
      edit.getImagesButton_actionPerformed(null);
    });
    assertEquals("Beach", edit.commentArea.getText());
    edt(() -> key(edit.commentArea, KeyEvent.VK_TAB));
    assertTrue(Arrays.equals(bytes, Files.readAllBytes(a.toPath())));
    assertEquals(1500000000000L, a.lastModified());
    File props = new File(photos, "comments.properties");
    assertFalse(props.exists());

    // An edited comment that can't be saved is told of.
    props.mkdir();
    edt(() -> {
      edit.commentArea.setText("Pier");
      key(edit, KeyEvent.VK_PAGE_UP);
    });
    assertEquals(1, dialogs.size());
    assertTrue(dialogs.get(0), dialogs.get(0).contains("comments.properties"));
  }

  @Test
  public void previewsTheChosenImageAndLoadsFilesWhileCaching() throws Exception {
    File photos = tmp.newFolder("photos");
    // The large image keeps the first preview busy long enough to switch images while it loads.
    File wide = Fixtures.jpeg(new File(photos, "wide.jpg"), 6000, 3000, Color.RED);
    File tall = Fixtures.jpeg(new File(photos, "tall.jpg"), 100, 300, Color.BLUE);
    // tall is newer, so it is second in the list.
    tall.setLastModified(wide.lastModified() + 1000);
    edt(() -> edit.setFiles(new File[] {wide, tall}));
    // Going to the next image while the first one's preview is loading previews the next one.
    Thread previewer = edit.displayThread;
    // Waits up to about 100 ms for the preview thread to sleep, then until it is past that sleep,
    // so the switch below lands while the first preview is loading.
    for (int i = 0; i < 100 && previewer.getState() != Thread.State.TIMED_WAITING; i++)
      Thread.sleep(1);
    while (previewer.getState() == Thread.State.TIMED_WAITING)
      Thread.sleep(1);
    edt(() -> edit.scroller.setValue(1));
    for (int i = 0; i < 100 && (edit.displayThread != null || edit.imageLabel.getIcon() == null); i++)
      Thread.sleep(100);
    Icon icon = edit.imageLabel.getIcon();
    // Only tall.jpg (100 x 300) is taller than wide, so this shows the preview is of the second
    // image.
    assertTrue(icon.getIconWidth() + "x" + icon.getIconHeight(), icon.getIconHeight() > icon.getIconWidth());

    // Files loaded while others are being cached are taken at once, not after the whole list.
    File[] many = new File[20];
    for (int i = 0; i < many.length; i++)
      many[i] = Files.copy(tall.toPath(), new File(photos, "t" + i + ".jpg").toPath()).toFile();
    edt(() -> edit.setFiles(many.clone()));
    // The second setFiles must come while the cache is still being filled.
    while (edit.imageCache.size() < 3)
      Thread.sleep(10);
    long start = System.currentTimeMillis();
    edt(() -> edit.setFiles(many.clone()));
    long took = System.currentTimeMillis() - start;
    assertTrue(took + " ms", took < 1000);
  }
}
