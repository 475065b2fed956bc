package se.dradedex.tags;

/**
 * Element parsing
 * @see se.dradedex.tags.Element
 */
public class Elements {
  /**
   * Gets the first occurrence of an element in a document
   * @param name name of the element to search for
   * @param doc the document
   * @param startsWith true if any tag that merely starts with
   *  the element name shall match
   * @return the first occurrence of the named element
   * in the document, or null if nothing was found
   * @throws ElementException
   */
  public static Element getElementByName(String name, String doc,
		boolean startsWith)
		throws ElementException {
      return getNextElement(new String[] {name}, doc, startsWith);
  }

  /**
   * Gets next occurrence of a set of elements from a start index
   * @param names names of the elements to search for
   * @param doc document
   * @param start start index
   * @param startsWith true if any tag that merely starts with
   *  one of the element names shall match
   * @return the next occurrence of any of the named elements
   * in the document, or null if nothing was found
   * @throws ElementException
   */
  public static Element getNextElement(String[] names, String doc, int start, boolean startsWith)
		throws ElementException {
    int i, i2;
    Element e;
    char c;

    i = start;

    while(true) {
      // A tag matches if its name is followed by '=' or a character that cannot be part of a Java
      // identifier, so "img" matches "<img src" but not "<imgx". With startsWith, any name prefix
      // matches.
      i = doc.indexOf('<', i);
      if(i == -1) return null;
      for(i2 = 0; i2 < names.length; i2++) {
	if(doc.startsWith(names[i2], i+1)) {
	  if(startsWith) break;
	  c = doc.charAt(i+1+names[i2].length());
	  if(c == '=') break;
	  if(!Character.isJavaIdentifierPart(c)) break;
	}
      }
      if(i2 == names.length) {
	i++;
	continue;
      }

      // getScriptlet scans doc from index 0, not from start.
      if(names[i2].equals("%"))
	return getScriptlet(doc);

      e = new Element();

      // Always taken from index 0 of doc, not from start.
      e.preElement = doc.substring(0, i);

      AttributeTokenizer at = new AttributeTokenizer(doc, i+1);

      e.name = at.nextName();

      while(at.hasMoreTokens()) {
	e.attributes.put(at.nextName(), at.nextValue());
      }

      i = at.getPosition();

      c = doc.charAt(i);

      // A '/' after the attributes is taken as "/>", so the element has empty content and ends two
      // characters later.
      if(c == '/') {
	e.content = "";
	e.postElement = doc.substring(i+2);
	e.postIndex = i+2;
	break;
      }

      if(c != '>')
	throw new ElementException("Begin tag not closed");

      i2 = i+1;

      while(true) {
	i = doc.indexOf('<', i);
	if(i == -1)
	  throw new ElementException("Element " + e.name + " has no matching ending tag");
	// A nested element of the same name is parsed recursively and skipped whole, so its end tag is
	// not taken as this element's. The i++ below then lands on its postIndex. A tag whose name only
	// begins with this name, as "<br" in "<b>", is no such element.
	if(doc.startsWith(e.name, i+1) && !Character.isJavaIdentifierPart(doc.charAt(i+1+e.name.length()))) {
	  Element subElem = getNextElement(new String[] {e.name}, doc, i, startsWith);
	  i = subElem.getPostIndex() - 1;
	}
	else if(doc.startsWith("/" + e.name, i+1)) {
	  // Content runs from just after the begin tag's '>' to the '<' of the end tag.
	  e.content = doc.substring(i2, i);
	  i = doc.indexOf('>', i);
	  if(i == -1)
	    throw new ElementException("Element " + e.name + " has malformad ending tag");
	  e.postElement = doc.substring(i+1);
	  e.postIndex = i+1;
	  break;
	}
	i++;
      }
      break;
    }

    return e;
  }

  /**
   * Gets next occurrence of a set of elements
   * @param names names of the elements to look for
   * @param doc document
   * @param startsWith true if any tag that merely starts with
   *  one of the element names shall match
   * @return the next occurrence of any of the named elements
   * in the document, or null if nothing was found
   * @throws ElementException
   */
  public static Element getNextElement(String[] names, String doc, boolean startsWith)
		throws ElementException {
    return getNextElement(names, doc, 0, startsWith);
  }

  /**
   * Gets next scriptlet (JSP) element
   * @param doc document
   * @return the next scriptlet in the document
   * @throws ElementException
   */
  public static Element getScriptlet(String doc)
		throws ElementException {
    int i, i2;
    Element e;

    i = 0;

    while(true) {
      i = doc.indexOf('<', i);
      if(i == -1) return null;
      if(doc.charAt(i+1) == '%') break;
      i++;
    }

    e = new Element();

    e.name = "%";

    e.preElement = doc.substring(0, i);

    i2 = i+2;

    // "<%=" marks an expression scriptlet and "<%!" a definition scriptlet; the '=' or '!' is
    // left out of the content.
    if(doc.charAt(i2) == '=') {
      e.evalScriptlet = true;
      i2++;
    }
    else if(doc.charAt(i2) == '!') {
      e.definitionScriptlet = true;
      i2++;
    }

    i = i2;

    while(true) {
      i = doc.indexOf('%', i);
      if(i == -1)
	throw new ElementException("Scriptlet has no ending");
      // Content ends at the first "%>".
      if(doc.charAt(i+1) == '>') {
	e.content = doc.substring(i2, i);
	e.postElement = doc.substring(i+2);
	return e;
      }
      i++;
    }
  }

  /**
   * Removes JSP comments ("<%-- ... --%>") from a document
   * @param doc document
   * @return the document without comments; an unterminated comment is left in place
   */
  public static String stripJSPComments(String doc) {
    int i = doc.indexOf("<%--");
    if(i == -1) return doc;
    StringBuffer buf = new StringBuffer();
    int from = 0;
    while(i != -1) {
      int end = doc.indexOf("--%>", i+4);
      if(end == -1) break;
      buf.append(doc, from, i);
      from = end+4;
      i = doc.indexOf("<%--", from);
    }
    buf.append(doc.substring(from));
    return buf.toString();
  }

  /**
   * Gets the first expression language element ("${...}") of a document
   * @param doc document
   * @return an element named "$" whose content is the expression, or null if there is none
   * @throws ElementException if the expression has no closing '}'
   */
  public static Element getExpressionLanguage(String doc)
		throws ElementException {
    int i = doc.indexOf("${");
    if(i == -1) return null;
    int end = doc.indexOf('}', i+2);
    if(end == -1)
      throw new ElementException("Expression has no ending");
    Element e = new Element();
    e.name = "$";
    e.preElement = doc.substring(0, i);
    e.content = doc.substring(i+2, end);
    e.postElement = doc.substring(end+1);
    e.postIndex = end+1;
    return e;
  }

}
