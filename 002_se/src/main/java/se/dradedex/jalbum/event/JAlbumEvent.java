package se.dradedex.jalbum.event;

import java.util.EventObject;

/**
 * Event of the main window, e.g. the skin's settings panel being shown or hidden.
 */
public class JAlbumEvent extends EventObject {

  public JAlbumEvent(Object source) {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
  }
}
