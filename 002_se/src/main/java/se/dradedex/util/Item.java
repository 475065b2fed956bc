package se.dradedex.util;

import java.io.Serializable;

/**
 * Item in a  combo box with separate value and item (for display) objects
 * @see se.dradedex.util.BeanBinder
 */
public class Item implements Serializable {
  /**
   * value is what BeanBinder stores; item is what the combo box displays.
   */
  public Object item, value;

  /**
   * Creates an item
   * @param value value object
   * @param item display object
   */
  public Item(Object value, Object item) {
    this.value = value;
    this.item = item;
  }

  /**
   * Creates an item with the same value objec as item object
   * @param item the item
   */
  public Item(Object item) {
    this.item = item;
    value = item;
  }

  /**
   * Tests equality of the value object, also against objects
   * of a different class
   * @param o the object to compare to
   * @return true if equal to o
   */
  public boolean equals(Object o) {
    if(o instanceof Item) {
      return value.equals(((Item) o).value);
    }
    // Compares the value with a plain object too, so new Item("1", "One").equals("1") is true.
    return value.equals(o);
  }

  /**
   * Calculates the hash code of the value object
   * @return the hash code
   */
  public int hashCode() {
    // Hashes the value to match equals.
    return value.hashCode();
  }

  /**
   * Gives the item string (display value)
   * @return the item string
   */
  public String toString() {
    return item.toString();
  }
}
