package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import se.dradedex.io.LinkFile;
import se.dradedex.jalbum.AlbumObject;

/**
 * One album object in the explorer: its thumbnail (or a folder or file icon) with its name below.
 * It is its own Transferable when dragged within the explorer.
 */
public class JAlbumObject extends JComponent implements Transferable {
  /**
   * The flavor names this class; getTransferData hands over the component itself.
   */
  public static DataFlavor jAlbumObjectFlavor =
      new DataFlavor(JAlbumObject.class, "Album object");

  final AlbumObject ao;
  private final JExplorerPanel explorer;
  private Icon icon;

  public JAlbumObject(AlbumObject ao, JExplorerPanel explorer) {
    this.ao = ao;
    this.explorer = explorer;
    setToolTipText(ao.getName());
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // This listener takes the press, so the explorer's own listener, which starts the rubber
        // band, does not get it.
        JAlbumObject.this.explorer.selectionModel.objectPressed(JAlbumObject.this, e);
      }
    });
  }

  public boolean isSelected() {
    return explorer.selectionModel.isSelected(this);
  }

  public Dimension getPreferredSize() {
    // Every object returns the same Dimension, so none may change it.
    return explorer.objectSize;
  }

  /**
   * The thumbnail of an image, else the look and feel's folder or file icon. It is made once, on
   * first paint.
   */
  private Icon getIcon() {
    if (icon == null) {
      File file = ao.getFile();
      // A link shows its target's thumbnail, read from the target file.
      File target = file instanceof LinkFile ? ((LinkFile) file).getLink() : file;
      if (target.isDirectory()) {
        icon = UIManager.getIcon("FileView.directoryIcon");
      } else {
        try {
          // The thumbnail is kept by this object only, not in an ImageCache.
          icon = new ImageIcon(ImageCache.loadScaled(target, explorer.iconBounds));
        } catch (IOException ex) {
          // A file that is not a readable image gets the file icon.
          icon = UIManager.getIcon("FileView.fileIcon");
        }
      }
    }
    return icon;
  }

  protected void paintComponent(Graphics g) {
    Dimension ib = explorer.iconBounds;
    if (isSelected()) {
      g.setColor(SystemColor.textHighlight);
      g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
    }
    Icon i = getIcon();
    if (i != null) {
      // Centred in the icon area at the top, not in the whole component.
      i.paintIcon(this, g, (ib.width - i.getIconWidth()) / 2, (ib.height - i.getIconHeight()) / 2);
    }
    // The name is centred below the icon area, cut to the width with "..." when too long.
    String name = ao.getName();
    FontMetrics fm = g.getFontMetrics();
    if (fm.stringWidth(name) > getWidth()) {
      // Drops characters until the name with "..." fits; if nothing fits only "..." is left.
      while (name.length() > 0 && fm.stringWidth(name + "...") > getWidth()) {
        name = name.substring(0, name.length() - 1);
      }
      name += "...";
    }
    g.setColor(isSelected() ? SystemColor.textHighlightText : getForeground());
    // Centres the text in the label strip below the icons: with LABEL_HEIGHT 20, ascent 12 and
    // descent 3 the baseline is 14 below the icon area.
    g.drawString(name, (getWidth() - fm.stringWidth(name)) / 2,
                 ib.height + (JExplorerPanel.LABEL_HEIGHT + fm.getAscent() - fm.getDescent()) / 2);
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {jAlbumObjectFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return jAlbumObjectFlavor.equals(flavor);
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    return this;
  }
}
