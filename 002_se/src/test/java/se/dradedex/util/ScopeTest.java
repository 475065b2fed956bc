/*
 * Checks that a Scope pushed over a map stays live, that inner values hide outer ones, and that a
 * Replacer fed all entries prefers the longest key.
 */
package se.dradedex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;
import static org.junit.Assert.*;

public class ScopeTest {
  @Test
  public void pushedScopeIsLiveAndReplacerPrefersLongestKey() {
    Scope global = new Scope();
    global.put("file", "G");
    Scope local = new Scope(global);
    Map extras = new HashMap();
    // The new scope reads extras and then local, so later puts to either are seen.
    Scope all = local.push(extras);
    local.put("fileName", "a.jpg");
    extras.put("file", "E");
    assertEquals("a.jpg", all.get("fileName"));
    assertEquals("E", all.get("file"));
    assertEquals("G", local.get("file"));
    // Two keys, because extras' "file" hides the global one.
    assertEquals(2, all.flatten().size());

    Replacer r = new Replacer();
    for(Iterator it = all.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      r.add("$" + e.getKey(), (String)e.getValue());
    }
    // "$fileName" wins over its prefix "$file", and the unknown "$x" stays as it is.
    assertEquals("a.jpg E $x", r.replace("$fileName $file $x"));
  }
}
