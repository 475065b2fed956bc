/*
 * Checks the template parser in Elements. stripJSPComments drops comments, including tags inside
 * them. getNextElement finds the first of the given names and splits the text into the part
 * before, the element with its content and attributes, and the part after. getExpressionLanguage
 * extracts a ${...} expression.
 */
package se.dradedex.tags;

import org.junit.Test;
import static org.junit.Assert.*;

public class ElementsTest {
  private static final String[] NAMES = {"ja:if", "%", "ja:include"};

  @Test
  public void parsesScriptletsAndComments() throws Exception {
    String doc = Elements.stripJSPComments("a<%-- <ja:if exists=\"x\"> --%>b<%! int n = 1; %>c<%= n %>");
    // The ja:if inside the comment goes with it, so the parser never sees that tag.
    assertEquals("ab<%! int n = 1; %>c<%= n %>", doc);
    // The name "%" matches scriptlets: "<%!" is a definition scriptlet and "<%=" an eval
    // scriptlet.
    Element e = Elements.getNextElement(NAMES, doc, true);
    assertEquals("%", e.getName());
    assertTrue(e.isDefinitionScriptlet());
    assertEquals(" int n = 1; ", e.getContent());
    assertEquals("ab", e.getPreElement());
    // Parsing continues on the text after the first element.
    e = Elements.getNextElement(NAMES, e.getPostElement(), true);
    assertTrue(e.isEvalScriptlet());
    assertFalse(e.isDefinitionScriptlet());
    assertEquals(" n ", e.getContent());
  }

  @Test
  public void parsesAttributes() throws Exception {
    // The ">" inside the quoted scriptlet does not end the tag. "once" has no value but is still a
    // key, and "/>" leaves only "y" after the element.
    Element e = Elements.getNextElement(NAMES, "x<ja:include page=\"p<%= q(\">\") %>.inc\" once/>y", true);
    assertEquals("ja:include", e.getName());
    assertEquals("p<%= q(\">\") %>.inc", e.getAttribute("page"));
    assertTrue(e.getAttributes().containsKey("once"));
    assertEquals("y", e.getPostElement());

    // Single quotes delimit the attribute value, and a bare "not" is a key.
    e = Elements.getNextElement(NAMES, "<ja:if not test='${a.b}'>T</ja:if>z", true);
    assertTrue(e.getAttributes().containsKey("not"));
    assertEquals("T", e.getContent());
    Element el = Elements.getExpressionLanguage("<" + e.getAttribute("test") + ">");
    assertEquals("$", el.getName());
    assertEquals("a.b", el.getContent());
    assertEquals("<", el.getPreElement());
    assertEquals(">", el.getPostElement());
    assertNull(Elements.getExpressionLanguage("no expression"));

    // The nested <br> stays inside the content, and parsing stops at the matching </b>.
    e = Elements.getElementByName("b", "<b>x<br>y</b>!", false);
    assertEquals("x<br>y", e.getContent());
    assertEquals("!", e.getPostElement());
  }

  @Test(expected = ElementException.class)
  public void unclosedExpressionFails() throws Exception {
    // Without a closing brace the expression cannot end, so an ElementException is thrown.
    Elements.getExpressionLanguage("${a");
  }
}
