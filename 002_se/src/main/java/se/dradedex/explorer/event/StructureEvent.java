package se.dradedex.explorer.event;

import java.util.EventObject;

/**
 * Tells that the objects of the explorer changed: added, or moved to another place.
 */
public class StructureEvent extends EventObject {
  public StructureEvent(Object source) {
    // Carries only the source; listeners read the new order from the explorer.
    super(source);
  }
}
