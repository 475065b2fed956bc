package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.MouseInputAdapter;

/**
 * The selected objects of an explorer panel. A press on an object selects it (with Ctrl it is
 * added or removed instead). A press on the free area clears the selection and drags a rubber
 * band, and every object the band touches becomes selected.
 */
public class ExplorerSelectionModel extends MouseInputAdapter {
  private final JExplorerPanel explorer;
  /**
   * JAlbumObject does not override equals, so objects are matched by identity.
   */
  private final Set selected = new HashSet();
  /**
   * Is set only by a press on the free area and is null between drags.
   */
  private Point anchor;

  public ExplorerSelectionModel(JExplorerPanel explorer) {
    this.explorer = explorer;
    explorer.addMouseListener(this);
    explorer.addMouseMotionListener(this);
  }

  public boolean isSelected(JAlbumObject jao) {
    return selected.contains(jao);
  }

  public void clearSelection() {
    selected.clear();
    explorer.repaint();
  }

  public void setSelected(JAlbumObject jao, boolean select) {
    if (select) {
      selected.add(jao);
    } else {
      selected.remove(jao);
    }
    // Only this object repaints; clearSelection repaints the whole panel.
    jao.repaint();
  }

  /**
   * Called by a JAlbumObject that is pressed. Without Ctrl an object that is already selected
   * stays selected with the others, so a group can be dragged.
   */
  void objectPressed(JAlbumObject jao, MouseEvent e) {
    if (e.isControlDown()) {
      setSelected(jao, !isSelected(jao));
    } else if (!isSelected(jao)) {
      clearSelection();
      setSelected(jao, true);
    }
  }

  public void mousePressed(MouseEvent e) {
    // With Ctrl the selection is kept, so the band adds to it.
    if (!e.isControlDown()) {
      clearSelection();
    }
    anchor = e.getPoint();
  }

  public void mouseDragged(MouseEvent e) {
    // A drag that began on an object goes to that object, so no band starts.
    if (anchor == null) {
      return;
    }
    Rectangle band = new Rectangle(anchor);
    band.add(e.getPoint());
    explorer.rubberband = band;
    Component[] comps = explorer.getComponents();
    for (int i = 0; i < comps.length; i++) {
      // Assumes every child of the explorer is a JAlbumObject.
      JAlbumObject jao = (JAlbumObject) comps[i];
      if (band.intersects(jao.getBounds())) {
        selected.add(jao);
      } else if (!e.isControlDown()) {
        selected.remove(jao);
      }
    }
    explorer.repaint();
  }

  public void mouseReleased(MouseEvent e) {
    anchor = null;
    explorer.rubberband = null;
    explorer.repaint();
  }
}
