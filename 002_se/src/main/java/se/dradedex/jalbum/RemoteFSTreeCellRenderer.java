/*
 * Draws each remote tree node with an icon chosen by its role: root, album, leaf, or open or
 * closed folder. It then overlays a link badge, and for the node set as web root an earth badge,
 * onto that icon. The tooltip gives counts only for nodes whose children are already listed, so
 * painting does not start a remote listing. isAlbum may still probe the server when late discovery
 * is off.
 */
package se.dradedex.jalbum;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * The renderer for the remote file system tree
 */
public class RemoteFSTreeCellRenderer extends DefaultTreeCellRenderer {

  /**
   * Serves only as the Component argument to paintIcon while compositing badges.
   */
  private Component comp = new JPanel();

  /**
   * Icons load from resources relative to this class's package.
   */
  private ImageIcon serverIcon = new ImageIcon(
      RemoteFSTreeCellRenderer.class
          .getResource("images/publish/server.png"));

  private ImageIcon earthIcon = new ImageIcon(
      RemoteFSTreeCellRenderer.class
          .getResource("images/publish/earth_mini.png"));

  private ImageIcon linkIcon = new ImageIcon(
      RemoteFSTreeCellRenderer.class
          .getResource("images/publish/link_mini.png"));

  private ImageIcon albumIcon = new ImageIcon(
      RemoteFSTreeCellRenderer.class
          .getResource("images/publish/book_blue.png"));

  /**
   * Compared by identity when rendering to decide which node gets the earth badge.
   */
  TreeNode webRootNode;

  private ImageIcon rootIcon;

  public RemoteFSTreeCellRenderer() {
    super();
    setRootIcon(serverIcon);
  }

  public void setWebRoot(TreeNode webRootNode) {
    this.webRootNode = webRootNode;
  }

  public TreeNode getWebRoot() {
    return webRootNode;
  }

  public void setRootIcon(ImageIcon rootIcon) {
    this.rootIcon = rootIcon;
  }

  public ImageIcon getRootIcon() {
    return rootIcon;
  }

  /**
   * Copies the base icon into an ARGB image at least 16 pixels tall and paints the earth badge
   * starting at (7,7). A 12-pixel-tall icon gets a 16-pixel-tall canvas with empty space below it.
   */
  private ImageIcon addEarthIcon(Icon bgIcon) {
    BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(),
        (bgIcon.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight()),
        BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.getGraphics();
    bgIcon.paintIcon(comp, g, 0, 0);
    earthIcon.paintIcon(comp, g, 7, 7);
    g.dispose();
    return new ImageIcon(bi);
  }

  /**
   * Uses the same compositing as addEarthIcon, but the link badge starts at (0,7) on the left
   * side.
   */
  private ImageIcon addLinkIcon(Icon bgIcon) {
    BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(),
        (bgIcon.getIconHeight() < 16 ? 16 : bgIcon.getIconHeight()),
        BufferedImage.TYPE_INT_ARGB);
    Graphics g = bi.getGraphics();
    bgIcon.paintIcon(comp, g, 0, 0);
    linkIcon.paintIcon(comp, g, 0, 7);
    g.dispose();
    return new ImageIcon(bi);
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    String stringValue = tree.convertValueToText(value, sel, expanded, leaf,
        row, hasFocus);

    // Sets DefaultTreeCellRenderer's protected focus and selection fields directly, because super
    // is not called and its painting reads them.
    this.hasFocus = hasFocus;
    setText(stringValue);

    RemoteFSNode node = (RemoteFSNode) value;
    // For example, a child count of 5 and a plain file count of 3 give "3 files. 2 directories".
    if (node.areChildrenDefined()) {
      setToolTipText(node.getPlainFileCount()
          + " files. "
          + (node.getChildCount() - node.getPlainFileCount())
          + " directories");
    } else {
      setToolTipText(null);
    }

    if (sel) {
      setForeground(getTextSelectionColor());
    } else {
      setForeground(getTextNonSelectionColor());
    }

    // Both branches use the same order: root, album, leaf, expanded, closed. Link and earth badges
    // are then stacked on the result, in that order.
    if (!tree.isEnabled()) {
      setEnabled(false);
      if (node.isRoot()) {
        setDisabledIcon(getRootIcon());
      } else if (node.isAlbum()) {
        setDisabledIcon(albumIcon);
      } else if (leaf) {
        setDisabledIcon(getLeafIcon());
      } else if (expanded) {
        setDisabledIcon(getOpenIcon());
      } else {
        setDisabledIcon(getClosedIcon());
      }
      if (node.isLink()) {
        setDisabledIcon(addLinkIcon(getDisabledIcon()));
      }
      if (node == webRootNode) {
        setDisabledIcon(addEarthIcon(getDisabledIcon()));
      }
    } else {
      setEnabled(true);
      if (node.isRoot()) {
        setIcon(getRootIcon());
      } else if (node.isAlbum()) {
        setIcon(albumIcon);
      } else if (leaf) {
        setIcon(getLeafIcon());
      } else if (expanded) {
        setIcon(getOpenIcon());
      } else {
        setIcon(getClosedIcon());
      }
      if (node.isLink()) {
        setIcon(addLinkIcon(getIcon()));
      }
      if (node == webRootNode) {
        setIcon(addEarthIcon(getIcon()));
      }

    }
    setComponentOrientation(tree.getComponentOrientation());

    selected = sel;

    return this;
  }
}
