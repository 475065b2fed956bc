package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import org.junit.Test;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.buttonbar.JButtonBarPane;

/**
 * The settings window, under a display: its constructor fills the tabs and texts, and the skin
 * settings edited in it reach the main window's variables table.
 */
public class JSettingsWindowTest {

  /** A skin's settings panel with one setting. */
  public static class SkinPanel extends ControlPanel {
    JTextField caption = new JTextField(10);

    SkinPanel() {
      add(caption);
    }
  }

  @Test
  public void copiesSkinSettingsToTheFrame() throws Exception {
    JAlbumFrame frame = new JAlbumFrame();
    JSettingsWindow window = new JSettingsWindow(frame);
    try {
      window.pack();
      window.setVisible(true);
      // The button bar is the center of the content pane's BorderLayout; the cast fails if that
      // layout changes.
      JButtonBarPane bar = (JButtonBarPane) ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
      assertEquals(4, bar.getTabCount());
      assertEquals(Msg.getString("ui.imagesPanel"), bar.getTitleAt(1));
      assertEquals(Msg.getString("ui.imageDirectoryLabel"), window.directoryLabel.getText());
      assertEquals(3, window.scalingMethod.getItemCount());

      // The skin's panel, known to the frame, is shown in the settings window.
      SkinPanel ui = new SkinPanel();
      // The frame is given the panel before the window, which adds it as a fifth tab.
      frame.setSkinUI(ui);
      window.setSkinUI(ui);
      assertEquals(5, bar.getTabCount());
      bar.setSelectedComponent(window.skinSettingsPanel);
      assertTrue(window.isSkinUISelected());
      ui.caption.setText("Summer 2026");
      // Leaving the skin tab copies its values to the frame.
      bar.setSelectedIndex(0);
      assertEquals("Summer 2026", frame.userVariablesTable.getMap().get("caption"));
    } finally {
      window.dispose();
      // Exit-on-close is turned off before dispose, so closing the frame does not end the test
      // JVM.
      frame.setExitOnClose(false);
      frame.dispose();
    }
  }
}
