package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size wraps the rows to the width of the container, so a panel in a
 * scroll pane grows downwards instead of being one long row. The gaps are readable as fields,
 * which JExplorerPanel uses to place its drop caret midway between two objects.
 */
public class SmartFlowLayout extends FlowLayout {
  /**
   * Copies of FlowLayout's gaps, which the superclass keeps private; the setters keep both in
   * step.
   */
  int hgap;
  int vgap;

  public SmartFlowLayout() {
    hgap = super.getHgap();
    vgap = super.getVgap();
  }

  public void setHgap(int hgap) {
    super.setHgap(hgap);
    this.hgap = hgap;
  }

  public void setVgap(int vgap) {
    super.setVgap(vgap);
    this.vgap = vgap;
  }

  public Dimension preferredLayoutSize(Container target) {
    return layoutSize(target, true);
  }

  public Dimension minimumLayoutSize(Container target) {
    return layoutSize(target, false);
  }

  /**
   * Lays the visible children out in rows no wider than the container, as layoutContainer does,
   * and sums up the row heights. A container of width 0 (not laid out yet) gives one row.
   */
  private Dimension layoutSize(Container target, boolean preferred) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      // The width available to rows, after the insets and an hgap margin on each side.
      int maxWidth = target.getWidth() - (insets.left + insets.right + hgap * 2);
      if (maxWidth <= 0) {
        maxWidth = Integer.MAX_VALUE;
      }
      int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
      int n = target.getComponentCount();
      for (int i = 0; i < n; i++) {
        Component c = target.getComponent(i);
        if (!c.isVisible()) {
          continue;
        }
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        // A row's first component is always placed, even when it is wider than maxWidth. With
        // maxWidth 200, objects 60 wide and hgap 5, rows reach 60, 125 and 190, and a fourth
        // object would make 255, so it wraps.
        if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
          width = Math.max(width, rowWidth);
          height += rowHeight + vgap;
          rowWidth = 0;
          rowHeight = 0;
        }
        rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      width = Math.max(width, rowWidth);
      height += rowHeight;
      // hgap and vgap are added as margins on each side, as FlowLayout does.
      return new Dimension(width + insets.left + insets.right + hgap * 2,
                           height + insets.top + insets.bottom + vgap * 2);
    }
  }
}
