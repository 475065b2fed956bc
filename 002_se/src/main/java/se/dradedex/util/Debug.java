package se.dradedex.util;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Utility to show different types of error messages through dialogs
 */
public class Debug {
  /**
   * If the specified exception is a RuntimeException, showStackTraceDialog
   * will be called. Otherwise the exception message will be shown with
   * severity Error.
   * @param parent parent dialog
   * @param t exception to show
   */
  public static void showErrorDialog(Component parent, Throwable t) {
    // RuntimeExceptions are treated as unexpected and shown with their full stack trace; others
    // show only toString.
    if(t instanceof RuntimeException)
      showStackTraceDialog(parent, t);
    else
      JOptionPane.showMessageDialog(parent, t.toString(), "An error occured",
	JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Shows the message of an exception in a copyable text area
   * @param parent parent component
   * @param t exception to show
   * @param title the dialog title
   */
    public static void showCopyableError(Component parent, Throwable t, String title) {
      JScrollPane sp = new JScrollPane();
      StringWriter sw = new StringWriter();
      PrintWriter err = new PrintWriter(sw);
      // Message only, no stack trace; a null message prints as "null".
      err.println(t.getMessage());
      err.close();
      JTextArea ta = new JTextArea(sw.toString());
      // Read-only but selectable, so the text can still be copied.
      ta.setEditable(false);
      ta.setLineWrap(true);
      ta.setColumns(80);
      ta.setRows(15);
      sp.getViewport().add(ta, null);
      JOptionPane.showMessageDialog(parent, sp, title,
	JOptionPane.ERROR_MESSAGE);
    }

  /**
   * Shows a message in a copyable text area
   * @param parent parent component
   * @param msg the message
   * @param title the dialog title
   * @param messageType JOptionPane message type, e.g. JOptionPane.ERROR_MESSAGE
   */
  public static void showCopyableError(Component parent, String msg, String title, int messageType) {
    JTextArea ta = new JTextArea(msg);
    ta.setEditable(false);
    ta.setLineWrap(true);
    ta.setColumns(80);
    ta.setRows(15);
    JOptionPane.showMessageDialog(parent, new JScrollPane(ta), title, messageType);
  }

   /**
   * Shows an exception in a scrollable TextArea
   * @param parent parent component
   * @param t exception to show
   */
  public static void showStackTraceDialog(Component parent, Throwable t) {
    // Also written to standard output, so the trace is kept after the dialog closes.
    t.printStackTrace(System.out);
    JScrollPane sp = new JScrollPane();
    StringWriter sw = new StringWriter();
    PrintWriter err = new PrintWriter(sw);
    err.println("An unexpected error occured. Please see detailed description below:");
    err.println("");
    t.printStackTrace(err);
    // Closing flushes the writer before its text is read.
    err.close();
    JTextArea ta = new JTextArea(sw.toString());
    ta.setEditable(false);
    sp.getViewport().add(ta, null);
    JOptionPane.showMessageDialog(parent, sp, "Unexpected error occured",
	JOptionPane.ERROR_MESSAGE);
  }
}
