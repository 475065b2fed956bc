package se.dradedex.tags;

/**
 * Reads the name and attributes of a begin tag, e.g. {@code <ja:include page="x.inc" once/>}.
 * The first nextName() gives the tag name, the following nextName()/nextValue() pairs the
 * attributes. Values are quoted with " or ', or bare. A quoted value may hold {@code <% ... %>}
 * and {@code ${...}} with quotes inside. An attribute without a value gets "".
 * @see se.dradedex.tags.Elements
 */
public class AttributeTokenizer {
  private String doc;
  private int pos;

  /**
   * @param doc the document
   * @param pos the index just after the tag's '&lt;'
   */
  public AttributeTokenizer(String doc, int pos) {
    this.doc = doc;
    this.pos = pos;
  }

  private void skipWhitespace() {
    while(pos < doc.length() && Character.isWhitespace(doc.charAt(pos))) pos++;
  }

  private boolean atTagEnd() {
    // The end of the document also counts as the tag's end, so a cut-off tag ends the scan rather
    // than failing.
    return pos >= doc.length() || doc.charAt(pos) == '>' || doc.startsWith("/>", pos);
  }

  /**
   * @return false when only the tag's closing '&gt;' or "/&gt;" is left
   */
  public boolean hasMoreTokens() {
    skipWhitespace();
    return !atTagEnd();
  }

  /**
   * @return the tag name on the first call, then the next attribute name
   */
  public String nextName() {
    skipWhitespace();
    int start = pos;
    while(!atTagEnd() && doc.charAt(pos) != '=' && !Character.isWhitespace(doc.charAt(pos))) pos++;
    return doc.substring(start, pos);
  }

  /**
   * @return the value of the attribute whose name was just read, without quotes; "" if it has none
   */
  public String nextValue() {
    skipWhitespace();
    // Without '=' the attribute is bare, as in "once", and its value is "". pos stays at the next
    // name.
    if(pos >= doc.length() || doc.charAt(pos) != '=') return "";
    pos++;
    skipWhitespace();
    if(pos >= doc.length()) return "";
    char quote = doc.charAt(pos);
    if(quote == '"' || quote == '\'') {
      int start = ++pos;
      while(pos < doc.length() && doc.charAt(pos) != quote) {
        int end = -1;
        // Scriptlets and ${...} are skipped whole, so quotes inside them don't end the value. An
        // unclosed one is passed one character at a time.
        if(doc.startsWith("<%", pos)) end = doc.indexOf("%>", pos);
        else if(doc.startsWith("${", pos)) end = doc.indexOf('}', pos);
        pos = end == -1 ? pos+1 : end+1;
      }
      // An unclosed quote takes the rest of the document as the value.
      String value = doc.substring(start, Math.min(pos, doc.length()));
      // Steps over the closing quote. If there is none, pos passes the end, which atTagEnd treats
      // as the tag's end.
      pos++;
      return value;
    }
    int start = pos;
    while(!atTagEnd() && !Character.isWhitespace(doc.charAt(pos))) pos++;
    return doc.substring(start, pos);
  }

  /**
   * @return the index of the tag's closing '&gt;' or '/', once hasMoreTokens() gave false
   */
  public int getPosition() {
    return pos;
  }
}
