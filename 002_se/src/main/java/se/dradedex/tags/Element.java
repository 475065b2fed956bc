package se.dradedex.tags;

import java.util.HashMap;
import java.util.Map;

/** Class representing a parsed document element
 * @see se.dradedex.tags.Elements
 * @see se.dradedex.tags.AttributeTokenizer
 */
public class Element {
  /**
   * Filled by Elements while parsing; created in the constructor, so it is never null and is empty
   * when the tag has no attributes.
   */
  Map attributes;
  String content;
  /**
   * Set only for scriptlets that begin with "<%=".
   */
  boolean evalScriptlet = false;
  /**
   * Set only for scriptlets that begin with "<%!".
   */
  boolean definitionScriptlet = false;
  String name;
  /**
   * For tags this equals the document from postIndex on.
   */
  String postElement;
  /**
   * Index into the parsed document just past the end tag, or past "/>" for an empty tag.
   */
  int postIndex;
  String preElement;

  /**
   A new instace of this class will have an attribute map created
   */
  public Element() {
    attributes = new HashMap();
  }

  /** Returns the value of an attribute
   * @param name the attribute name
   * @return the value, "" for an attribute without value, or null if absent
   */
  public String getAttribute(String name) {
    return (String)attributes.get(name);
  }

  /** Returns a map containing the attribute strings
   * @return the attribute map, with names and values as Stings
   */
  public Map getAttributes() {
    return attributes;
  }

  /** Returns the element content
   * @return the content as a string
   */
  public String getContent() {
    return content;
  }

  /**Returns the name of the element
   * @return the name string
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the text after the element
   * @return text after this element
   */
  public String getPostElement() {
    return postElement;
  }

  /**
   * Returns the index of the character directly after the element
   * @return index of the character following this element
   */
  public int getPostIndex() {
    return postIndex;
  }

  /**
   * Returns the text before this element
   * @return the text before this element
   */
  public String getPreElement() {
    return preElement;
  }

  /**
   * If this element is a scriptlet, a return value from the
   * scriptlet is expected
   * @return  true if a scriptlet evaluation was made
   */
  public boolean isEvalScriptlet() {
    return evalScriptlet;
  }

  /**
   * If this element is a scriptlet, it holds definitions ("<%! ... %>")
   * @return true for a definition scriptlet
   */
  public boolean isDefinitionScriptlet() {
    return definitionScriptlet;
  }
}
