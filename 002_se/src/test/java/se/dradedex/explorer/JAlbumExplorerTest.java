/*
 * Builds a folder with three JPEGs, a subfolder and the album's output folder, and shows it in a
 * JAlbumExplorer inside a real window. The test then drives the explorer panel's drop handling
 * directly with hand-made drag and drop events: first an internal move of a.jpg, then a desktop
 * file list. After each drop it reads the order back from the panel's children and from the
 * engine's own file listing. The window and frame are disposed in finally, so a failed assertion
 * does not leave them showing.
 */
package se.dradedex.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.JAlbumFrame;

/**
 * The main window's album explorer, under a display: it shows an album folder's objects, and
 * dropping a dragged object elsewhere gives the folder a custom order that the engine then uses.
 */
public class JAlbumExplorerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsFolderAndDropReorders() throws Exception {
    File dir = tmp.newFolder("photos");
    String[] names = {"a.jpg", "b.jpg", "c.jpg"};
    for (int i = 0; i < names.length; i++) {
      // Real 40x30 JPEGs are written, not empty files, so the explorer has images to list.
      ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, names[i]));
    }
    new File(dir, "sub").mkdir();
    JAlbumFrame frame = new JAlbumFrame();
    JFrame window = new JFrame();
    try {
      AlbumBean engine = frame.getEngine();
      // Name ordering makes the expected starting order predictable: the folder first, then a, b
      // and c.
      engine.setImageOrdering(AlbumBean.ORDER_BY_NAME);
      JAlbumExplorer albumExplorer = new JAlbumExplorer(frame);
      JExplorerPanel explorer = albumExplorer.explorer;
      window.getContentPane().add(albumExplorer);
      window.setSize(600, 400);
      window.setVisible(true);

      // Folders are listed too, first, but not the album's own output folder.
      engine.setDirectory(dir.getPath());
      // The output folder "album" is created inside the image folder, so the listing checked below
      // has to leave it out even though it is a subfolder like sub.
      engine.setSameDirectory(false);
      engine.setOutputDirectory("album");
      new File(dir, "album").mkdir();
      albumExplorer.setRootFolder(new AlbumObjectFactory(engine).createInstance(dir));
      window.validate();
      assertEquals("sub a.jpg b.jpg c.jpg", order(explorer));
      // Reverse order stays available while the folder is not yet in a custom order.
      assertTrue(frame.reverseOrder.isEnabled());

      // Drag a.jpg and drop it to the right of c.jpg.
      JAlbumObject a = (JAlbumObject) explorer.getComponent(1);
      // Index 3 is c.jpg because sub takes index 0.
      JAlbumObject c = (JAlbumObject) explorer.getComponent(3);
      // Only the selected objects are moved by the drop, so a must be selected first.
      explorer.selectionModel.setSelected(a, true);
      DropTargetContext dtc = explorer.getDropTarget().getDropTargetContext();
      // The point is 2 pixels inside c's right edge and 10 pixels below its top, so the drop lands
      // to c's right.
      Point p = new Point(c.getX() + c.getWidth() - 2, c.getY() + 10);
      // dragOver is sent with the same point before drop, as a real drag would do.
      explorer.dragOver(new DropTargetDragEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
      // The flavor queries are answered from a itself because the event's drop target context has
      // no native drag behind it.
      explorer.drop(new DropTargetDropEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
        public DataFlavor[] getCurrentDataFlavors() {
          return a.getTransferDataFlavors();
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return a.isDataFlavorSupported(flavor);
        }
      });

      // sub keeps its place, and a.jpg moves from second to last.
      assertEquals("sub b.jpg c.jpg a.jpg", order(explorer));
      assertEquals("custom", albumExplorer.currentFolder.getOrdering());
      assertFalse(frame.reverseOrder.isEnabled());
      // The engine's listing returns the three images with a last, so the custom order also
      // reaches album making.
      File[] listed = engine.listFiles(dir, true, null);
      assertEquals(3, listed.length);
      assertEquals("a.jpg", listed[2].getName());

      // A file dropped from the desktop is added after c.jpg again, and the drop is completed once.
      final File d = new File(tmp.newFolder("desktop"), "d.jpg");
      ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", d);
      final java.util.List<Boolean> completed = new java.util.ArrayList<Boolean>();
      // This event offers only a file list holding d, as a drag from the desktop would.
      // dropComplete is recorded in completed instead of going to the context.
      explorer.drop(new DropTargetDropEvent(dtc, new Point(590, 390), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        public DataFlavor[] getCurrentDataFlavors() {
          return new DataFlavor[] {DataFlavor.javaFileListFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        public java.awt.datatransfer.Transferable getTransferable() {
          return new java.awt.datatransfer.Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return getCurrentDataFlavors();
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
              return java.util.Collections.singletonList(d);
            }
          };
        }

        public void dropComplete(boolean success) {
          completed.add(success);
        }
      });
      // "[true]" shows that dropComplete was called exactly once, with success.
      assertEquals("[true]", completed.toString());
      assertEquals("sub b.jpg c.jpg d.jpg a.jpg", order(explorer));
    } finally {
      window.dispose();
      frame.setExitOnClose(false);
      frame.dispose();
    }
  }

  /**
   * Joins the names of the panel's children in order, e.g. "sub a.jpg b.jpg c.jpg". Every child
   * must be a JAlbumObject, or the cast throws.
   */
  private static String order(JExplorerPanel explorer) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < explorer.getComponentCount(); i++) {
      sb.append(i > 0 ? " " : "").append(((JAlbumObject) explorer.getComponent(i)).ao.getName());
    }
    return sb.toString();
  }
}
