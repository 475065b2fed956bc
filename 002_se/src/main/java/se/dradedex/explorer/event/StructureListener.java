package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * Notified by JExplorerPanel when its objects are added or reordered.
 */
public interface StructureListener extends EventListener {
  /**
   * JAlbumExplorer writes the custom order file here.
   */
  void structureChanged(StructureEvent e);
}
