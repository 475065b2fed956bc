package se.dradedex.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap whose toString does not print nested maps, so maps that refer
 * to each other or to themselves can be printed
 */
public class PrintSafeHashMap extends HashMap {
  /**
   * @return the entries as "{key=value, ...}", with map values shown as "{...}"
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("{");
    // Entries come in hash order, not insertion order.
    for(Iterator it = entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      buf.append(e.getKey()).append('=');
      // Any Map value, this map included, prints as "{...}". Other values use their own toString,
      // and null prints as "null".
      buf.append(e.getValue() instanceof Map ? "{...}" : String.valueOf(e.getValue()));
      if(it.hasNext()) buf.append(", ");
    }
    return buf.append('}').toString();
  }
}
