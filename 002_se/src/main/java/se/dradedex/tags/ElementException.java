package se.dradedex.tags;

/**
 * Thrown when a document or template can't be parsed or evaluated
 */
public class ElementException extends Exception {
  public ElementException(String message) {
    // Checked, so callers must handle or declare parse failures.
    super(message);
  }
}
