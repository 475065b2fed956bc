/*
 * Mirrors a remote directory listing as a Swing tree node, fetching a node's children through the
 * context's RemoteFSBean only when getChildCount or getPlainFileCount first asks for them.
 * invalidate forces a fresh fetch. Outside advanced mode only directories and links become
 * children, and a directory holding slides, thumbs or res subfolders is flagged as an album with
 * those folders hidden. Static helpers turn a TreePath into a remote path under the context's base
 * path, and turn a slash-separated path back into the deepest matching TreePath.
 */
package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFile;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.util.IO;

public class RemoteFSNode extends DefaultMutableTreeNode {

  /**
   * Set true before the remote call, so a listing that fails part way is not retried until
   * invalidate clears it.
   */
  private boolean childrenDefined = false;

  private boolean albumChecked = false;

  /**
   * Used by oldRemotePath; it may differ from the user object, which is the display text that
   * remotePath joins.
   */
  private String remoteName;

  private int plainFileCount = 0;

  private boolean link;

  private boolean leaf;

  private boolean album;

  private RemoteFSContext context;

  /**
   * Shared by every node: when true, isAlbum relies only on what a listing found; when false, each
   * node probes the remote side once for a thumbs folder.
   */
  private static boolean lateDiscovery = true;

  /**
   * A null remoteName marks the node as already listed, so it never queries the remote side for
   * children.
   */
  public RemoteFSNode(String name, String remoteName, RemoteFSContext context) {
    this(name, false, false, context);
    this.remoteName = remoteName;
    if (remoteName == null) {
      childrenDefined = true;
    }
  }

  public RemoteFSNode(String name, boolean link, boolean leaf,
      RemoteFSContext context) {
    remoteName = name;
    this.link = link;
    this.leaf = leaf;
    this.context = context;
    super.setUserObject(name);
  }

  public static boolean isLateDiscovery() {
    return lateDiscovery;
  }

  public static void setLateDiscovery(boolean lateDiscovery) {
    RemoteFSNode.lateDiscovery = lateDiscovery;
  }

  public void setUserObject(Object userObject) {
    super.setUserObject(userObject);
  }

  public boolean isLeaf() {
    return leaf;
  }

  public boolean isLink() {
    return link;
  }

  public boolean isAlbum() {
    if (context.isAdvancedMode()) {
      return false;
    }
    if (!lateDiscovery && !albumChecked) {
      albumChecked = true;
      String path = remotePath(new TreePath(getPath()), context);
      path = IO.combinePaths(path, "thumbs");
      try {
        album = context.getRemoteFSBean().exists(path);
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
        return false;
      }
    }
    return album;
  }

  public boolean areChildrenDefined() {
    return childrenDefined;
  }

  public int getChildCount() {
    if (!childrenDefined) {
      defineChildNodes();
    }

    return super.getChildCount();
  }

  public int getPlainFileCount() {
    if (!childrenDefined) {
      defineChildNodes();
    }
    return plainFileCount;
  }

  private void defineChildNodes() {
    // Must come first because DefaultMutableTreeNode.add calls getChildCount, which would
    // otherwise re-enter this method for every added child.
    childrenDefined = true;
    plainFileCount = 0;
    album = false;

    String path = remotePath(new TreePath(getPath()), context);
    if (context.getOwningWindow() != null) {
      context
          .getOwningWindow()
          .setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
    try {
      context.getRemoteFSBean().setDirectory(path);

      RemoteFile[] files = context.getRemoteFSBean().getFiles(
          RemoteFSBean.noDotDotDotFileFilter);

      // Children are inserted in RemoteFile's natural order.
      Arrays.sort(files);

      for (int i = 0; i < files.length; i++) {
        RemoteFile file = files[i];
        // Entries that are neither directories nor links are always counted, but become leaf
        // children only in advanced mode.
        if (!file.isDirectory() && !file.isLink()) {
          if (!file.isDirectory() && context.isAdvancedMode()) {
            add(new RemoteFSNode(file.getName(), file.isLink(), true,
                context));
          }
          plainFileCount++;
        } else {
          String name = file.getName();
          // In normal mode these generated folders are hidden and mark this directory as an album.
          if (!context.isAdvancedMode()
              && (name.equals("slides") || name.equals("thumbs") || name
                  .equals("res"))) {
            // Skip
            album = true;
          } else {
            add(new RemoteFSNode(file.getName(), file.isLink(), false,
                context));
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    } finally {
      if (context.getOwningWindow() != null) {
        context.getOwningWindow().setCursor(
            new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }

  }

  public boolean isRealDirectory() {
    return remoteName != null && remoteName.length() > 0;
  }

  public String getRemoteName() {
    return remoteName;
  }

  public void setRemoteName(String remoteName) {
    this.remoteName = remoteName;
  }

  /**
   * The next getChildCount lists the remote directory again and resets plainFileCount and album.
   */
  public void invalidate() {
    removeAllChildren();
    childrenDefined = false;
  }

  public String remotePath() {
    return remotePath(new TreePath(getPath()), context);
  }

  public String oldRemotePath() {
    return oldRemotePath(new TreePath(getPath()), context);
  }

  /**
   * Skips the root element and joins each later node's toString with '/'. For example, [root,
   * photos, 2010] gives photos/2010, which IO.combinePaths places under "/" and the base path.
   */
  public static String remotePath(TreePath tp, RemoteFSContext context) {
    StringBuffer buf = new StringBuffer();

    Object[] path = tp.getPath();

    for (int i = 1; i < path.length; i++) {
      if (i > 1) {
        buf.append('/');
      }
      buf.append(path[i]);
    }

    String p = IO.combinePaths("/", context.getBasePath());
    p = IO.combinePaths(p, buf.toString());

    return p;
  }

  /**
   * Walks the path the same way as remotePath but uses each node's stored remote name, so the two
   * results differ when a node's display text has changed but its remote name has not.
   */
  public static String oldRemotePath(TreePath tp, RemoteFSContext context) {
    StringBuffer buf = new StringBuffer();

    Object[] nodes = tp.getPath();

    for (int i = 1; i < nodes.length; i++) {
      if (i > 1) {
        buf.append('/');
      }
      buf.append(((RemoteFSNode) nodes[i]).getRemoteName());
    }

    String p = IO.combinePaths("/", context.getBasePath());
    p = IO.combinePaths(p, buf.toString());

    return p;
  }

  /**
   * Components are matched against each child's toString. At the first component with no match,
   * the path found so far is returned, so an empty or unknown path yields just the root.
   */
  public static TreePath treePath(String remotePath, TreeModel model) {
    StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");
    TreePath tp = new TreePath(model.getRoot());

    while (pathComponents.hasMoreTokens()) {
      String pathComponent = pathComponents.nextToken();
      TreeNode tn = (TreeNode) tp.getLastPathComponent();
      // Makes sure the children are loaded before enumerating them
      tn.getChildCount();
      Enumeration children = tn.children();

      TreeNode found = null;
      while (children.hasMoreElements()) {
        TreeNode child = (TreeNode) children.nextElement();
        if (pathComponent.equals(child.toString())) {
          found = child;
          tp = tp.pathByAddingChild(found);
          break;
        }
      }

      if (found == null) {
        return tp;
      }
    }

    return tp;
  }

}
