package se.dradedex.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of variables in nested levels. Lookups that miss the local level
 * continue in the outer scope; puts go to the local level.
 */
public class Scope extends AbstractMap {
  private Map map;
  private Scope outer;

  /**
   * Creates an outermost scope
   */
  public Scope() {
    this(new PrintSafeHashMap(), null);
  }

  /**
   * Creates a scope inside another
   * @param outer the scope that lookups fall back on
   */
  public Scope(Scope outer) {
    this(new PrintSafeHashMap(), outer);
  }

  private Scope(Map map, Scope outer) {
    this.map = map;
    this.outer = outer;
  }

  /**
   * Puts a map on top of this scope. The result is a view: later changes to
   * the map or to this scope show through it, and its puts go into the map.
   * @param m the map for the new local level
   * @return a scope with m as local level and this scope as outer scope
   */
  public Scope push(Map m) {
    return new Scope(m, this);
  }

  public void setOuter(Scope outer) {
    // The outer chain must not lead back to this scope, or get and containsKey recurse without
    // end.
    this.outer = outer;
  }

  /**
   * @return the local level only
   */
  public Map getMap() {
    return map;
  }

  /**
   * @return a new map with the variables of all levels; inner levels win
   */
  public Map flatten() {
    // Outer levels are copied first, so inner values overwrite them.
    Map result = outer != null ? outer.flatten() : new PrintSafeHashMap();
    result.putAll(map);
    return result;
  }

  public Object get(Object key) {
    // Uses containsKey, not a null check, so a local null value hides an outer value.
    if(map.containsKey(key)) return map.get(key);
    return outer != null ? outer.get(key) : null;
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key) || (outer != null && outer.containsKey(key));
  }

  public Object put(Object key, Object value) {
    // A put never reaches outer levels; it shadows an outer value instead of changing it.
    return map.put(key, value);
  }

  /**
   * @return the entries of all levels as a copy; inner levels win
   */
  public Set entrySet() {
    // A fresh copy on each call, so changes through the returned set never reach the scope.
    return flatten().entrySet();
  }
}
