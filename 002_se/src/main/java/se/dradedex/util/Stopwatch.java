package se.dradedex.util;

/**
 * Measures the time since it was created
 */
public class Stopwatch {
  /**
   * Set once, when the object is created; every toString measures from this point.
   */
  private long start = System.currentTimeMillis();

  /**
   * @return the elapsed time, e.g. "1520 ms"
   */
  public String toString() {
    return (System.currentTimeMillis() - start) + " ms";
  }
}
