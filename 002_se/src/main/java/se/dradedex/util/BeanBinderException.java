package se.dradedex.util;

import javax.swing.JComponent;

/**
 * Exception class for BeanBinder.
 * Wraps a concrete exception and a Swing component.
 * @see se.dradedex.util.BeanBinder
 */
public class BeanBinderException extends Exception {
  /**
   * Kept here and returned by getCause, so the wrapped exception is reported through the standard
   * cause lookup.
   */
  private Throwable cause;
  /**
   * Null when the two-argument constructor is used, or when the field is a button group.
   */
  private JComponent component;

  /**
   * Creates a BeanBinderException
   * @param msg exception message
   * @param cause cause exception
   */
  public BeanBinderException(String msg, Throwable cause) {
    super(msg);
    this.cause = cause;
  }

  /**
   * Creates a BeanBinderException
   * @param msg exception message
   * @param cause cause exception
   * @param component the component that caused the exception
   */
  public BeanBinderException(String msg, Throwable cause, JComponent component) {
    super(msg);
    this.cause = cause;
    this.component = component;
  }

  /**
   * Overridden method from Throwable
   * @return the cause exception
   */
  public Throwable getCause() {
    return cause;
  }

  /**
   * @return the component that caused the exception
   */
  public JComponent getComponent() {
    return component;
  }
}
