/*
 * Handles drag and drop on the remote tree. Moving a node within the tree renames it on the server
 * and then moves it in the model. Files dragged in from outside are handed to the publish step for
 * upload. Both drag checks select the row under the cursor as drop feedback and refuse leaves and
 * empty space.
 */
package se.dradedex.jalbum;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.util.IO;

public class RemoteFSTreeTransferHandler extends AbstractTreeTransferHandler {
  private UploadBean uploadBean;

  private JPublishWizard.PublishStep publishStep;

  public RemoteFSTreeTransferHandler(JTree tree,
      JPublishWizard.PublishStep publishStep, UploadBean uploadBean,
      int action) {
    super(tree, action, true);
    this.uploadBean = uploadBean;
    this.publishStep = publishStep;
  }

  /**
   * Only moves are accepted. A null path clears the selection, while a leaf target is refused
   * without changing it.
   */
  public boolean canDragNode(JTree target, DefaultMutableTreeNode draggedNode,
      int action, Point location) {
    TreePath pathTarget = target.getPathForLocation(location.x, location.y);
    if (pathTarget == null) {
      target.setSelectionPath(null);
      return false;
    }

    RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
    if (targetNode.isLeaf()) {
      return false;
    }

    target.setSelectionPath(pathTarget);

    if (action == DnDConstants.ACTION_MOVE) {
      // Allow drops except
      // 1. if the target is an album
      // 2. if dragged root
      // 3. if target is dragged node's parent
      // 4. if target is the dragged node or one of its descendants
      return !targetNode.isAlbum()
          && !draggedNode.isRoot()
          && targetNode != draggedNode.getParent()
          && !draggedNode.isNodeDescendant(targetNode);
    }

    return false;
  }

  public boolean executeDrop(JTree target, DefaultMutableTreeNode dragged,
      DefaultMutableTreeNode newParent, int action) {
    RemoteFSNode draggedNode = (RemoteFSNode) dragged;
    RemoteFSNode newParentNode = (RemoteFSNode) newParent;

    if (action == DnDConstants.ACTION_MOVE) {
      // from is built from display names, while to appends the dragged node's remote name to the
      // new parent's path.
      String from = draggedNode.remotePath();
      String to = IO.combinePaths(newParentNode.remotePath(),
          draggedNode.getRemoteName());
      try {
        // The rename runs first; if it throws, the model is left untouched and false is returned.
        uploadBean.getRemoteFSBean().rename(from, to);

        ((DefaultTreeModel) target.getModel()).removeNodeFromParent(draggedNode);
        // A parent that has not been listed fetches the moved entry itself on its next listing, so
        // inserting it here would add it twice. The node goes at the end rather than in sorted
        // position.
        if (newParentNode.areChildrenDefined()) {
          ((DefaultTreeModel) target.getModel()).insertNodeInto(draggedNode,
              newParentNode, newParentNode.getChildCount());
        }

        TreePath treePath = new TreePath(draggedNode.getPath());
        target.scrollPathToVisible(treePath);
        target.setSelectionPath(treePath);

        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  @Override
  public int filesDragged(JTree target, int action, Point location) {
    TreePath pathTarget = target.getPathForLocation(location.x, location.y);
    if (pathTarget == null) {
      target.setSelectionPath(null);
      return DnDConstants.ACTION_NONE;
    }

    RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
    if (targetNode.isLeaf()) {
      return DnDConstants.ACTION_NONE;
    }

    target.setSelectionPath(pathTarget);

    return DnDConstants.ACTION_COPY;
  }

  @Override
  public boolean executeDrop(JTree tree, File[] droppedFiles,
      DefaultMutableTreeNode newParentNode, int action) {
    // Always reports success; the upload itself is left to the publish step.
    publishStep.doUploadFiles(droppedFiles);
    return true;
  }

}
