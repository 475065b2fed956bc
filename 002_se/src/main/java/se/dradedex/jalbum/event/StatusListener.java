package se.dradedex.jalbum.event;

/**
 * Receives status messages, for example for a status bar.
 */
public interface StatusListener {

  /**
   * The interface sets no rule on threads or on a null msg.
   */
  void statusChanged(String msg);
}
