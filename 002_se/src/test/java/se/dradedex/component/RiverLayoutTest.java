package se.dradedex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class RiverLayoutTest {
  /** Rows as the settings screens build them: label, "tab hfill" field, button. */
  @Test
  public void linesTabStopsAndFill() {
    ControlPanel panel = new ControlPanel();
    JLabel shortLabel = new JLabel("Dir");
    JTextField dirField = new JTextField(5);
    JButton choose = new JButton("...");
    JLabel longLabel = new JLabel("Output directory");
    JTextField outField = new JTextField(5);
    JCheckBox same = new JCheckBox("Same");
    panel.add("p", shortLabel);
    panel.add("tab hfill", dirField);
    panel.add(choose);
    panel.add("br", longLabel);
    panel.add("tab hfill", outField);
    panel.add("p hfill", same);
    // The panel is never shown: it gets a size and is laid out directly.
    panel.setSize(500, 300);
    panel.doLayout();

    Rectangle l1 = shortLabel.getBounds(), f1 = dirField.getBounds(), b = choose.getBounds();
    Rectangle l2 = longLabel.getBounds(), f2 = outField.getBounds(), c = same.getBounds();
    // br and p start new lines; p leaves more space than br
    assertTrue(l2.y >= f1.y + f1.height);
    // br starts the line again at the left margin.
    assertEquals(l1.x, l2.x);
    int brGap = l2.y - (f1.y + f1.height);
    int pGap = c.y - (f2.y + f2.height);
    assertTrue(pGap > brGap);
    // the tab stop lines up past the longest label
    assertEquals(f1.x, f2.x);
    // Both fields start at one tab stop, placed past the longer label.
    assertTrue(f1.x > l2.x + l2.width);
    // hfill takes the rest of the line, the button staying after its field
    assertEquals(b.x + b.width, f2.x + f2.width);
    assertTrue(b.x > f1.x + f1.width);
    // Filling stretches the field past its preferred width.
    assertTrue(f2.width > outField.getPreferredSize().width);
    // A filled component starting a new paragraph ends at the same right edge.
    assertEquals(c.x + c.width, f2.x + f2.width);
  }
}
