package se.dradedex.util;

/**
 * Marks an object whose component fields PropertyBinder copies to and from properties
 * @see se.dradedex.util.PropertyBinder
 */
public interface JComponentHolder {
}
