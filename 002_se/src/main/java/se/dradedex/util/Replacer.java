package se.dradedex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces several strings in one pass. Where keys overlap the longest one
 * wins, so "$fileName" is replaced before "$file" gets a chance.
 */
public class Replacer {
  private Map replacements = new HashMap();
  /** Keys by first character, each list longest key first; null until needed */
  private Map keysByFirst;

  /**
   * Adds a replacement
   * @param from text to replace, not empty
   * @param to its replacement
   */
  public void add(String from, String to) {
    replacements.put(from, to);
    // Dropping the index makes the next replace rebuild it with the new key.
    keysByFirst = null;
  }

  /**
   * Replaces every occurrence of the added keys. Replaced text is not scanned again.
   * @param s the text
   * @return the text with replacements done
   */
  public String replace(String s) {
    if(keysByFirst == null) {
      keysByFirst = new HashMap();
      List keys = new ArrayList(replacements.keySet());
      Collections.sort(keys, new Comparator() {
        public int compare(Object a, Object b) {
          // Longest first, so "$fileName" is tried before "$file"; keys of equal length have no
          // set order.
          return ((String)b).length() - ((String)a).length();
        }
      });
      for(int i = 0; i < keys.size(); i++) {
        String key = (String)keys.get(i);
        // An empty key would throw here, which is why add requires a non-empty key.
        Character c = Character.valueOf(key.charAt(0));
        List l = (List)keysByFirst.get(c);
        if(l == null) keysByFirst.put(c, l = new ArrayList());
        l.add(key);
      }
    }
    StringBuffer buf = new StringBuffer(s.length());
    int i = 0;
    outer:
    while(i < s.length()) {
      // Only keys starting with the current character are tried.
      List keys = (List)keysByFirst.get(Character.valueOf(s.charAt(i)));
      if(keys != null) {
        for(int k = 0; k < keys.size(); k++) {
          String key = (String)keys.get(k);
          if(s.startsWith(key, i)) {
            buf.append((String)replacements.get(key));
            // For example, "$file"→"a" and "$fileName"→"b" turn "$fileNameX" into "bX".
            i += key.length();
            continue outer;
          }
        }
      }
      buf.append(s.charAt(i++));
    }
    return buf.toString();
  }
}
