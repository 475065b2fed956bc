/*
 * Arranges the visible children in one row or column. layoutContainer starts each at the leading
 * inset, gives it its preferred length, advances by that length plus the gap, and stretches it
 * across the inner cross size. preferredLayoutSize sums the same lengths and gaps and takes the
 * largest cross size. Both skip invisible components, and any axis other than 0 is laid out
 * vertically.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Puts components in a row (axis 0, HORIZONTAL) or a column (axis 1, VERTICAL) at their
 * preferred length with a gap between them, each stretched across the other direction.
 */
public class PercentLayout implements LayoutManager {
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private int axis;
  private int gap;

  public PercentLayout(int axis, int gap) {
    this.axis = axis;
    this.gap = gap;
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets in = parent.getInsets();
      // Inner size across the axis; each component gets all of it, whatever its own preferred
      // cross size.
      int across = axis == HORIZONTAL ? parent.getHeight() - in.top - in.bottom : parent.getWidth() - in.left - in.right;
      int pos = axis == HORIZONTAL ? in.left : in.top;
      Component[] comps = parent.getComponents();
      for (int i = 0; i < comps.length; i++) {
        if (!comps[i].isVisible()) continue;
        Dimension d = comps[i].getPreferredSize();
        if (axis == HORIZONTAL) {
          comps[i].setBounds(pos, in.top, d.width, across);
          pos += d.width + gap;
        } else {
          comps[i].setBounds(in.left, pos, across, d.height);
          pos += d.height + gap;
        }
      }
    }
  }

  public Dimension preferredLayoutSize(Container parent) {
    synchronized (parent.getTreeLock()) {
      int along = 0, across = 0, n = 0;
      Component[] comps = parent.getComponents();
      for (int i = 0; i < comps.length; i++) {
        if (!comps[i].isVisible()) continue;
        Dimension d = comps[i].getPreferredSize();
        along += axis == HORIZONTAL ? d.width : d.height;
        across = Math.max(across, axis == HORIZONTAL ? d.height : d.width);
        n++;
      }
      // n components have n-1 gaps between them, and the max keeps an empty container at 0. For
      // example, three widths of 40 with gap 5 give 130.
      along += Math.max(0, n - 1) * gap;
      Insets in = parent.getInsets();
      if (axis == HORIZONTAL)
        return new Dimension(along + in.left + in.right, across + in.top + in.bottom);
      return new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  /**
   * Names are ignored; only the order of getComponents decides placement.
   */
  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }
}
