/*
 * Checks the codes EasyJFrame.messageBox returns: for types 19 and 3, OK gives 1 and Cancel gives
 * 2; for type 12, Yes gives 4 and No gives 8. Each answer call starts its watcher before the modal
 * box blocks the test thread.
 */
package peldavik;

import static org.junit.Assert.assertEquals;
import static se.dradedex.jalbum.Fixtures.answer;

import org.junit.Test;

/** The answers JAlbumFrame tests: 1 for OK of 3 (and 19), 4 for Yes of 12. Needs a display. */
public class EasyJFrameTest {
  private EasyJFrame frame = new EasyJFrame();

  @Test
  public void answersAsCallersTestThem() throws Exception {
    answer("OptionPane.okButtonText");
    assertEquals(1, frame.messageBox("Make album?", 19, "Make album"));
    answer("OptionPane.cancelButtonText");
    assertEquals(2, frame.messageBox("Make album?", 3, "Make album"));
    answer("OptionPane.yesButtonText");
    assertEquals(4, frame.messageBox("Create remote directory?", 12));
    answer("OptionPane.noButtonText");
    assertEquals(8, frame.messageBox("Load project file?", 12));
    // With a null key the box is closed through its window, which gives Cancel (2) for type 3 and
    // No (8) for type 12.
    answer(null);
    assertEquals(2, frame.messageBox("Upload?", 3, "Upload"));
    answer(null);
    assertEquals(8, frame.messageBox("Load project file?", 12));
  }
}
