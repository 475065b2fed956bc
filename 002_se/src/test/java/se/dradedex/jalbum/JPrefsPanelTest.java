/*
 * Writes a one-key Swedish texts file into the program folder, builds a frame on the event thread
 * and picks the language item whose value is "sv"; the checks then read the shared Config and the
 * tab titles. The finally block deletes the file and sets the language back to "default", since
 * Config outlives this test.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JComboBox;

import org.junit.Test;

import se.dradedex.util.Item;

/**
 * The preferences panel the frame holds: choosing a language relabels the window in it.
 */
public class JPrefsPanelTest {

  @Test
  public void choosingALanguageRelabelsTheWindow() throws Exception {
    final File texts = new File(Config.getConfig().progDir, "texts/texts_sv.properties");
    FileWriter w = new FileWriter(texts);
    w.write("ui.mainPanel=Huvudsida\n");
    w.close();
    // A one-element array lets the anonymous Runnable hand the frame it builds back to the test
    // thread.
    final JAlbumFrame[] frame = new JAlbumFrame[1];
    try {
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          frame[0] = new JAlbumFrame();
          JComboBox language = frame[0].prefsPanel.language;
          for (int i = 0; i < language.getItemCount(); i++) {
            if ("sv".equals(((Item) language.getItemAt(i)).value))
              language.setSelectedIndex(i);
          }
        }
      });
      assertEquals("sv", Config.getConfig().getLanguage());
      assertEquals("Huvudsida", frame[0].tabbedPanel.getTitleAt(0));
      // Keys the language lacks come from the base texts.
      assertEquals(Msg.getString("ui.editPanel"), frame[0].tabbedPanel.getTitleAt(1));
    } finally {
      texts.delete();
      Config.getConfig().setLanguage("default");
      frame[0].setExitOnClose(false);
      frame[0].dispose();
    }
  }
}
