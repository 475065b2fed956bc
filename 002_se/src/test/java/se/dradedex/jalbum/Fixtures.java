package se.dradedex.jalbum;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Helpers of the tests: the main window, message boxes, test images and folders. */
public class Fixtures {
  /**
   * The dialogs whose shown event has been dispatched. A message box resets its value then, so an
   * answer given before that would be lost.
   */
  private static final Map<Window, Object> shown = Collections.synchronizedMap(new WeakHashMap<Window, Object>());

  static {
    Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
      public void eventDispatched(AWTEvent e) {
        // Only JDialogs are tracked; shown events of other windows are ignored.
        if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog)
          shown.put((Window) e.getSource(), Boolean.TRUE);
      }
    }, AWTEvent.COMPONENT_EVENT_MASK);
  }

  /** The showing dialog w's message box, once it can be answered; else null. */
  private static JOptionPane messageBox(Window w) {
    // A dialog that is showing but whose shown event has not yet been dispatched counts as not
    // ready. An answer then would be reset.
    return w instanceof JDialog && w.isShowing() && shown.containsKey(w) ? pane((JDialog) w) : null;
  }

  /** A main window, built and shown on the event thread. */
  public static JAlbumFrame showFrame() throws Exception {
    // An array carries the frame out of the Runnable, which can only read final locals.
    final JAlbumFrame[] holder = new JAlbumFrame[1];
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        holder[0] = new JAlbumFrame();
        holder[0].pack();
        holder[0].setVisible(true);
      }
    });
    return holder[0];
  }

  /** The message box in c, or null. */
  public static JOptionPane pane(Container c) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      // Depth first: the first JOptionPane found wins, and nested containers are searched before
      // later siblings.
      JOptionPane p = child instanceof JOptionPane ? (JOptionPane) child : child instanceof Container ? pane((Container) child) : null;
      if (p != null) {
        return p;
      }
    }
    return null;
  }

  /** Waits for a showing dialog with that title. */
  public static JDialog dialog(String title) throws Exception {
    // Gives up after 200 polls of 50 ms, about 10 s.
    for (int n = 0; n < 200; n++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
          return (JDialog) w;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  /** When a message box shows, presses the button with the text under key, or closes the box if null. */
  public static void answer(final String key) {
    // The thread polls every 50 ms until one message box shows. It answers that box only, then
    // ends, and never times out.
    new Thread() {
      public void run() {
        try {
          while (true) {
            for (final Window w : Window.getWindows()) {
              if (messageBox(w) != null) {
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    // A null key sends a window close, as if the user closed the box.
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
          // A failure is only printed. The test then sees the box's unanswered or default result.
          ex.printStackTrace();
        }
      }
    }.start();
  }

  /** Presses the buttons with that text in c. */
  public static void press(Container c, String text) {
    for (Component child : c.getComponents()) {
      // Every matching button is clicked, not just the first.
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
        ((AbstractButton) child).doClick();
      else if (child instanceof Container)
        press((Container) child, text);
    }
  }

  /** Answers each message box OK, adding its message to messages, until the returned thread is interrupted. */
  public static Thread answerOk(final List<String> messages) {
    Thread answerer = new Thread() {
      // Keyed by identity, so a box still showing on the next poll is not answered or recorded
      // twice.
      private final Map<JOptionPane, Object> answered = new IdentityHashMap<JOptionPane, Object>();

      public void run() {
        while (!isInterrupted()) {
          for (Window w : Window.getWindows()) {
            final JOptionPane pane = messageBox(w);
            if (pane != null && !answered.containsKey(pane)) {
              answered.put(pane, pane);
              messages.add(String.valueOf(pane.getMessage()));
              // Answered on the event thread, after the dialog's own reset when it was shown.
              EventQueue.invokeLater(new Runnable() {
                public void run() {
                  pane.setValue(new Integer(JOptionPane.OK_OPTION));
                }
              });
            }
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException ex) {
            // An interrupt during the sleep ends the thread as well.
            return;
          }
        }
      }
    };
    // Daemon, so a watcher left running does not keep the JVM alive.
    answerer.setDaemon(true);
    answerer.start();
    return answerer;
  }

  /** Writes a w x h JPEG, its left half in color and the rest black; returns f. */
  public static File jpeg(File f, int w, int h, Color color) throws Exception {
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(color);
    // Fill covers x from 0 to w/2; with w = 5 that is 2 px. The rest stays black, the image's
    // initial color.
    g.fillRect(0, 0, w / 2, h);
    g.dispose();
    ImageIO.write(bi, "jpg", f);
    return f;
  }

  /** Deletes f and everything under it. */
  public static void delete(File f) {
    File[] files = f.listFiles();
    // A plain file lists as null, which skips the loop and just deletes it.
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    f.delete();
  }
}
