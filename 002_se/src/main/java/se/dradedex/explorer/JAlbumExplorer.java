package se.dradedex.explorer;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.JAlbumFrame;
import se.dradedex.util.IO;

/**
 * The album explorer of the main window: a scrolling JExplorerPanel that shows the objects of the
 * current album folder in album order. When the objects are reordered by dragging, the folder gets
 * a custom order, which is written to the folder's custom order file (AlbumBean.CUSTOM_ORDER_FILE)
 * that the engine reads.
 */
public class JAlbumExplorer extends JScrollPane implements StructureListener {
  JAlbumFrame parent;
  AlbumObject rootFolder;
  AlbumObject currentFolder;
  public JExplorerPanel explorer;

  /**
   * Selected when the current folder has a custom order.
   */
  JToggleButton.ToggleButtonModel customOrderingAction = new JToggleButton.ToggleButtonModel();

  public JAlbumExplorer(JAlbumFrame parent) {
    this.parent = parent;
    explorer = new JExplorerPanel(this);
    explorer.addStructureListener(this);
    setViewportView(explorer);
  }

  /**
   * Shows the objects of an album folder, listed by the engine in album order.
   */
  public void setRootFolder(AlbumObject root) throws IOException {
    rootFolder = root;
    currentFolder = root;
    explorer.removeAll();
    // Clears before the old objects go, so no removed object stays selected.
    explorer.selectionModel.clearSelection();
    AlbumBean engine = parent.getEngine();
    AlbumObjectFactory factory = new AlbumObjectFactory(engine);
    File[] files = engine.listFiles(root.getFile(), true, engine.getInterpretedOutputDirectory());
    for (int i = 0; i < files.length; i++) {
      JAlbumObject jao = new JAlbumObject(factory.createInstance(files[i], root), explorer);
      prepareJAO(jao);
      explorer.add(jao);
    }
    // The custom order is taken from whether the file exists, not from what it holds.
    customOrderingAction.setSelected(new File(root.getFile(), AlbumBean.CUSTOM_ORDER_FILE).exists());
    handleDisablingOfOrderingMenus();
    explorer.revalidate();
    explorer.repaint();
  }

  /**
   * Makes a new object draggable within the explorer.
   */
  void prepareJAO(JAlbumObject jao) {
    // Only moves are offered, and the explorer panel receives the drag gesture.
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_MOVE, explorer);
  }

  /**
   * A folder in custom order ignores the main window's ordering and reverse settings, so these are
   * disabled while the custom order is selected.
   */
  void handleDisablingOfOrderingMenus() {
    boolean custom = customOrderingAction.isSelected();
    parent.imageOrdering.setEnabled(!custom);
    parent.reverseOrder.setEnabled(!custom);
  }

  /**
   * Writes the explorer's order of the current folder to its custom order file, one name a line,
   * in the encoding the engine reads it with. A file linked from another folder is written with
   * its absolute path.
   */
  public void structureChanged(StructureEvent e) {
    // Without a custom order, a reorder writes nothing and the engine's order stays.
    if (!customOrderingAction.isSelected()) {
      return;
    }
    StringBuffer names = new StringBuffer();
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      // Assumes every child of the explorer is a JAlbumObject.
      File file = ((JAlbumObject) comps[i]).ao.getFile();
      // Lines end in "\r\n" on every platform.
      names.append(file instanceof LinkFile ? ((LinkFile) file).getLink().getAbsolutePath() : file.getName()).append("\r\n");
    }
    AlbumBean engine = parent.getEngine();
    try {
      // The file goes into currentFolder, which setRootFolder sets to the root.
      IO.writeTextFile(names.toString(), new File(currentFolder.getFile(), AlbumBean.CUSTOM_ORDER_FILE),
                       engine.isWriteUTF8() ? "UTF-8" : engine.getTextEncoding());
    } catch (IOException ex) {
      // A failed write is only printed; the explorer keeps its new order but the file does not.
      ex.printStackTrace();
    }
  }
}
