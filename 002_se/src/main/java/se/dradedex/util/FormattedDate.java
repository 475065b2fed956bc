package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A date that prints itself in a given format, so templates can show it as text
 * while scripts still use it as a Date
 */
public class FormattedDate extends Date {
  private DateFormat format;

  /**
   * @param millis the time in milliseconds since 1970
   * @param format the format toString uses
   */
  public FormattedDate(long millis, DateFormat format) {
    super(millis);
    this.format = format;
  }

  public String toString() {
    // Only the text form changes; equals, compareTo and getTime act as on a plain Date.
    return format.format(this);
  }
}
