/*
 * Checks that a FormattedDate prints with its own format but keeps its time, and that Dates.format
 * with an empty pattern uses SimpleDateFormat's default. The expected strings come from the same
 * formats, so any time zone passes.
 */
package se.dradedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import static org.junit.Assert.*;

public class DatesTest {
  @Test
  public void formatsDates() {
    long t = 1200000000000L;
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Date d = new FormattedDate(t, df);
    assertEquals(df.format(new Date(t)), d.toString());
    assertEquals(t, d.getTime());
    assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(t)), Dates.format(Dates.toDate(t), "dd.MM.yyyy"));
    assertEquals(new SimpleDateFormat().format(new Date(t)), Dates.format(Dates.toDate(t), ""));
  }
}
