/*
 * Checks BeanBinder. parseArgsOptions turns dash options into properties, and setProperties copies
 * a window's controls into a bean's setters by matching names, without overwriting anything when
 * no choice is made.
 */
package se.dradedex.util;

import java.util.Properties;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import org.junit.Test;
import static org.junit.Assert.*;

public class BeanBinderTest {
  @Test
  public void parsesConsoleOptions() {
    // "x" has no dash and is skipped. "-slides" and "-help" take no value and map to "", which
    // gives four keys.
    Properties p = BeanBinder.parseArgsOptions(new String[] {"x", "-directory", "photos", "-slides", "-cols", "3", "-help"});
    assertEquals("photos", p.getProperty("directory"));
    assertEquals("", p.getProperty("slides"));
    assertEquals("3", p.getProperty("cols"));
    assertEquals("", p.getProperty("help"));
    assertEquals(4, p.size());
  }

  public static class Bean {
    String style = "Black.css", imageLinking = "LinkScaled";
    public void setStyle(String s) { style = s; }
    public void setImageLinking(String s) { imageLinking = s; }
  }

  /** A window whose combo box and button group have nothing selected. */
  static class Window {
    JComboBox style = new JComboBox();
    ButtonGroup imageLinking = new ButtonGroup();
  }

  @Test
  public void nothingSelectedLeavesTheBeanAsItIs() throws Exception {
    Bean bean = new Bean();
    Window window = new Window();
    // The button joins the group unselected, so the group still has no selection.
    window.imageLinking.add(new JRadioButton());
    // Both fields match setter names, but with nothing selected the bean keeps its defaults.
    BeanBinder.setProperties(bean, window);
    assertEquals("Black.css", bean.style);
    assertEquals("LinkScaled", bean.imageLinking);
  }
}
