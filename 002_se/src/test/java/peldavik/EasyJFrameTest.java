package peldavik;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/** The answers JAlbumFrame tests: 1 for OK of 3 (and 19), 4 for Yes of 12. Needs a display. */
public class EasyJFrameTest {
  private EasyJFrame frame = new EasyJFrame();

  @Test
  public void answersAsCallersTestThem() throws Exception {
    answerBy("OptionPane.okButtonText");
    assertEquals(1, frame.messageBox("Make album?", 19, "Make album"));
    answerBy("OptionPane.cancelButtonText");
    assertEquals(2, frame.messageBox("Make album?", 3, "Make album"));
    answerBy("OptionPane.yesButtonText");
    assertEquals(4, frame.messageBox("Create remote directory?", 12));
    answerBy("OptionPane.noButtonText");
    assertEquals(8, frame.messageBox("Load project file?", 12));
    answerBy(null);
    assertEquals(2, frame.messageBox("Upload?", 3, "Upload"));
    answerBy(null);
    assertEquals(8, frame.messageBox("Load project file?", 12));
  }

  /** When the box shows, presses the button with the text under key, or closes the box if null. */
  private static void answerBy(final String key) {
    new Thread() {
      public void run() {
        try {
          while (true) {
            for (final Window w : Window.getWindows()) {
              if (w instanceof JDialog && w.isShowing()) {
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    if (key == null)
                      w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                    else
                      press((JDialog) w, UIManager.getString(key));
                  }
                });
                return;
              }
            }
            Thread.sleep(50);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }.start();
  }

  private static void press(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
        ((AbstractButton) child).doClick();
      else if (child instanceof Container)
        press((Container) child, text);
    }
  }
}
