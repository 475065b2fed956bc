package se.dradedex.util;

import java.util.Properties;
import org.junit.Test;
import static org.junit.Assert.*;

public class BeanBinderTest {
  @Test
  public void parsesConsoleOptions() {
    Properties p = BeanBinder.parseArgsOptions(new String[] {"x", "-directory", "photos", "-slides", "-cols", "3", "-help"});
    assertEquals("photos", p.getProperty("directory"));
    assertEquals("", p.getProperty("slides"));
    assertEquals("3", p.getProperty("cols"));
    assertEquals("", p.getProperty("help"));
    assertEquals(4, p.size());
  }
}
