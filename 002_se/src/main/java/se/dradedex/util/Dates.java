package se.dradedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utilities
 */
public class Dates {
  /**
   * @param millis time in milliseconds since 1970, e.g. from File.lastModified()
   * @return the date
   */
  public static Date toDate(long millis) {
    return new Date(millis);
  }

  /**
   * Formats a date
   * @param date the date
   * @param pattern a SimpleDateFormat pattern; null or empty gives the locale's default format
   * @return the formatted date
   */
  public static String format(Date date, String pattern) {
    // Each call makes its own instance, so callers never share a SimpleDateFormat. An invalid
    // pattern throws IllegalArgumentException.
    SimpleDateFormat df = (pattern != null && !pattern.equals(""))
      ? new SimpleDateFormat(pattern) : new SimpleDateFormat();
    return df.format(date);
  }
}
