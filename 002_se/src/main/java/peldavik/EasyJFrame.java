package peldavik;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A JFrame with simple message boxes. The flags of messageBox and its answers share one set of
 * bits: the buttons to show (OK, CANCEL, YES, NO) and the icon (WARNING, ERROR); the answer is the
 * bit of the button pressed.
 */
public class EasyJFrame extends JFrame {
  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int YES = 4;
  public static final int NO = 8;
  public static final int WARNING = 16;
  public static final int ERROR = 32;

  /**
   * Shows a message with an OK button.
   */
  public int messageBox(String msg) {
    return messageBox(msg, OK);
  }

  /**
   * Shows a message titled with the frame's title.
   */
  public int messageBox(String msg, int flags) {
    return messageBox(msg, flags, getTitle());
  }

  /**
   * Shows a message and waits for the answer.
   * @param flags buttons and icon, e.g. OK|CANCEL (3), YES|NO (12), WARNING|OK|CANCEL (19), ERROR (32)
   * @return OK, CANCEL, YES or NO. Closing the box answers CANCEL if offered, else NO if offered,
   * else OK.
   */
  public int messageBox(String msg, int flags, String title) {
    // An error or warning icon wins; YES or CANCEL asks a question; else information.
    int type = (flags & ERROR) != 0 ? JOptionPane.ERROR_MESSAGE
      : (flags & WARNING) != 0 ? JOptionPane.WARNING_MESSAGE
      : (flags & (YES | CANCEL)) != 0 ? JOptionPane.QUESTION_MESSAGE
      : JOptionPane.INFORMATION_MESSAGE;
    // Any of YES or NO shows Yes/No buttons, with Cancel when CANCEL is set.
    boolean yesNo = (flags & (YES | NO)) != 0;
    int options = yesNo ? ((flags & CANCEL) != 0 ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION)
      : (flags & CANCEL) != 0 ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION;
    int answer = JOptionPane.showConfirmDialog(this, msg, title, options, type);
    // YES_OPTION and OK_OPTION are both 0, so the button set decides which bit to return.
    if (answer == JOptionPane.YES_OPTION) // also OK_OPTION
      return yesNo ? YES : OK;
    if (answer == JOptionPane.NO_OPTION)
      return NO;
    // Closing the box reaches here: OK|CANCEL gives CANCEL, YES|NO gives NO, and OK alone gives
    // OK.
    if (answer == JOptionPane.CANCEL_OPTION || (flags & CANCEL) != 0)
      return CANCEL;
    return yesNo ? NO : OK;
  }
}
