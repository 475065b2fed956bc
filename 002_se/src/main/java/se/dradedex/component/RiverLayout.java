package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays components out like text: left to right in lines, each added with a string of
 * space separated words.
 * <ul>
 * <li>br: start a new line; p: start a new paragraph (a new line after an empty gap)
 * <li>tab: move to the next tab stop; tab stops line up across all lines
 * <li>hfill: stretch or shrink the component to the width left on its line
 * <li>vfill: stretch the line (and the component) over the height left in the container
 * <li>left, center, right: alignment of the line
 * <li>vtop, vcenter, vbottom: vertical alignment within the line (vcenter by default)
 * </ul>
 */
public class RiverLayout implements LayoutManager2 {
  private int hgap;
  private int vgap;
  /**
   * Maps each component to its constraint words; a null constraint is kept as "", which has no
   * words.
   */
  private Map constraints = new HashMap();

  public RiverLayout() {
    this(5, 5);
  }

  public RiverLayout(int hgap, int vgap) {
    this.hgap = hgap;
    this.vgap = vgap;
  }

  /** One line of components, split into segments at each "tab". */
  private class Line {
    List comps = new ArrayList();
    /** Index in comps where each segment starts; segment 0 starts at 0. */
    List segStarts = new ArrayList();
    boolean paragraph;
    boolean vfill;
    String align = "left";
    int height;
    Line() { segStarts.add(Integer.valueOf(0)); }
  }

  /**
   * Splits the string again on every call, so a component's words may be changed by re-adding it
   * with new constraints.
   */
  private boolean has(Component c, String word) {
    String s = (String) constraints.get(c);
    if (s == null) return false;
    String[] words = s.trim().split("\\s+");
    for (int i = 0; i < words.length; i++)
      if (words[i].equals(word)) return true;
    return false;
  }

  private List lines(Container parent) {
    List lines = new ArrayList();
    Line line = new Line();
    lines.add(line);
    Component[] comps = parent.getComponents();
    for (int i = 0; i < comps.length; i++) {
      Component c = comps[i];
      if (!c.isVisible()) continue;
      // A br or p on a line's first component starts no further line, so there are never empty
      // lines.
      if ((has(c, "br") || has(c, "p")) && !line.comps.isEmpty()) {
        line = new Line();
        lines.add(line);
      }
      // A p on the very first component adds no gap above the first line.
      if (has(c, "p") && lines.size() > 1) line.paragraph = true;
      // Records where the new segment starts. A tab on a line's first component leaves segment 0
      // empty.
      if (has(c, "tab")) line.segStarts.add(Integer.valueOf(line.comps.size()));
      if (has(c, "vfill")) line.vfill = true;
      if (has(c, "center")) line.align = "center";
      if (has(c, "right")) line.align = "right";
      line.comps.add(c);
      // The line is as tall as its tallest component.
      line.height = Math.max(line.height, c.getPreferredSize().height);
    }
    return lines;
  }

  /** Preferred width of segment s of a line, gaps between its components included. */
  private int segWidth(Line line, int s) {
    int from = ((Integer) line.segStarts.get(s)).intValue();
    int to = s + 1 < line.segStarts.size() ? ((Integer) line.segStarts.get(s + 1)).intValue() : line.comps.size();
    int w = 0;
    for (int i = from; i < to; i++)
      w += ((Component) line.comps.get(i)).getPreferredSize().width + (i > from ? hgap : 0);
    return w;
  }

  /** Tab stop positions, relative to the left margin; stop 0 is 0. */
  private int[] tabStops(List lines) {
    int n = 0;
    for (int i = 0; i < lines.size(); i++)
      n = Math.max(n, ((Line) lines.get(i)).segStarts.size());
    int[] stops = new int[n];
    // Stop s lies hgap past the furthest end of segment s-1 on any line that has segment s. With
    // hgap 5, a first segment 40 wide on one line and 60 on another gives stop 1 at 65.
    for (int s = 1; s < n; s++) {
      for (int i = 0; i < lines.size(); i++) {
        Line line = (Line) lines.get(i);
        if (line.segStarts.size() > s) {
          int w = segWidth(line, s - 1);
          // An empty segment adds no gap after it.
          stops[s] = Math.max(stops[s], stops[s - 1] + w + (w > 0 ? hgap : 0));
        }
      }
    }
    return stops;
  }

  /** Natural width of a line when its segments start at the tab stops. */
  private int lineWidth(Line line, int[] stops) {
    int last = line.segStarts.size() - 1;
    return stops[last] + segWidth(line, last);
  }

  private Dimension size(Container parent) {
    List lines = lines(parent);
    int[] stops = tabStops(lines);
    int w = 0, h = 0;
    for (int i = 0; i < lines.size(); i++) {
      Line line = (Line) lines.get(i);
      w = Math.max(w, lineWidth(line, stops));
      // A paragraph adds two extra vgaps on top of the usual one.
      h += line.height + (i > 0 ? vgap : 0) + (line.paragraph ? vgap * 2 : 0);
    }
    Insets in = parent.getInsets();
    // hgap and vgap also serve as the margin on every side.
    return new Dimension(w + in.left + in.right + 2 * hgap, h + in.top + in.bottom + 2 * vgap);
  }

  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      List lines = lines(parent);
      int[] stops = tabStops(lines);
      Insets in = parent.getInsets();
      int left = in.left + hgap;
      int width = parent.getWidth() - in.left - in.right - 2 * hgap;
      // Is negative when the container is smaller than preferred; vfill lines then get nothing and
      // never shrink.
      int spareHeight = parent.getHeight() - size(parent).height;
      int vfills = 0;
      for (int i = 0; i < lines.size(); i++)
        if (((Line) lines.get(i)).vfill) vfills++;
      int y = in.top + vgap;
      for (int i = 0; i < lines.size(); i++) {
        Line line = (Line) lines.get(i);
        if (i > 0) y += vgap;
        if (line.paragraph) y += vgap * 2;
        int height = line.height;
        // The spare height is shared equally, and the remainder of the integer division stays
        // unused. vfills is at least 1 here.
        if (line.vfill && spareHeight > 0) height += spareHeight / vfills;
        int hfills = 0;
        for (int j = 0; j < line.comps.size(); j++)
          if (has((Component) line.comps.get(j), "hfill")) hfills++;
        // Stretched components share what the line's other components leave, even when that is
        // less than their preferred width.
        int extra = width - lineWidth(line, stops);
        // Alignment uses only room to spare and is ignored when a component fills the line.
        int spare = Math.max(0, extra);
        int x = left;
        if (hfills == 0 && line.align.equals("center")) x += spare / 2;
        if (hfills == 0 && line.align.equals("right")) x += spare;
        int seg = 0;
        for (int j = 0; j < line.comps.size(); j++) {
          Component c = (Component) line.comps.get(j);
          Dimension d = c.getPreferredSize();
          if (seg + 1 < line.segStarts.size() && ((Integer) line.segStarts.get(seg + 1)).intValue() == j) {
            seg++;
            // A segment never starts left of where the previous one ended, even when that passes
            // its tab stop.
            x = Math.max(x, left + stops[seg]);
          } else if (j > 0) {
            x += hgap;
          }
          int w = has(c, "hfill") ? Math.max(0, d.width + extra / hfills) : d.width;
          // A component is never taller than its line.
          int h = Math.min(d.height, height);
          int cy = y + (height - h) / 2;
          if (has(c, "vfill")) {
            h = height;
            cy = y;
          } else if (has(c, "vtop")) {
            cy = y;
          } else if (has(c, "vbottom")) {
            cy = y + height - h;
          }
          c.setBounds(x, cy, w, h);
          x += w;
        }
        y += height;
      }
    }
  }

  public void addLayoutComponent(Component comp, Object constr) {
    constraints.put(comp, constr == null ? "" : constr.toString());
  }

  public void addLayoutComponent(String name, Component comp) {
    addLayoutComponent(comp, name);
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  public Dimension preferredLayoutSize(Container parent) {
    synchronized (parent.getTreeLock()) {
      return size(parent);
    }
  }

  public Dimension minimumLayoutSize(Container parent) {
    // The minimum is the preferred size, so the container never asks to be smaller.
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  /**
   * Nothing is cached; the lines are worked out again on every call.
   */
  public void invalidateLayout(Container target) {
  }
}
