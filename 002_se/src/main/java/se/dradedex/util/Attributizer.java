package se.dradedex.util;

/**
 * A component that gives its state as one attribute string, stored by PropertyBinder
 * @see se.dradedex.util.PropertyBinder
 */
public interface Attributizer {
  /**
   * @return the state of the component as a string
   */
  String getAttributes();
}
