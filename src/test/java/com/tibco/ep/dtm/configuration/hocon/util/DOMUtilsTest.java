/*
 * Covers DOMUtils: creating param elements, optionally marked enciphered, testing elements for
 * content, and writing a DOM subtree as indented, escaped UTF-8 XML, with an error for node types
 * the writer does not handle.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMUtilsTest {

    @Test
    void paramElements() {
        Document d = DOMUtils.newDocument();
        // Plain params carry name and value but no enciphered attribute, which only the enciphered
        // variants set.
        Element p = DOMUtils.createParam(d, "n", "v");
        assertEquals("param", p.getTagName());
        assertEquals("v", p.getAttribute("value"));
        assertFalse(p.hasAttribute("enciphered"));
        Element e = DOMUtils.createEncipheredParam(d, "n", "secret");
        assertEquals("n", e.getAttribute("name"));
        assertEquals("true", e.getAttribute("enciphered"));
        // A null name leaves out the name attribute, while the value s still gives the element
        // content.
        Element x = DOMUtils.createEncipheredElt(d, "key", null, "s");
        assertFalse(x.hasAttribute("name"));
        assertTrue(DOMUtils.hasContent(x));
        assertFalse(DOMUtils.hasContent(d.createElement("empty")));
    }

    @Test
    void writeDOMPrettyPrints() throws Exception {
        Document d = DOMUtils.newDocument();
        Element root = d.createElement("root");
        root.appendChild(d.createComment(" c "));
        Element child = d.createElement("child");
        child.setAttribute("a", "x\"<&");
        child.appendChild(d.createTextNode("t<&"));
        root.appendChild(child);
        root.appendChild(DOMUtils.createParam(d, "n", "v"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtils.writeDOM(root, out);
        String nl = System.lineSeparator();
        // Expected output has a standalone declaration, two-space indentation per level, comments
        // kept, quote, < and & escaped in attributes, < and & escaped in text, and childless
        // elements self-closed.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + nl
            + "<root>" + nl
            + "  <!-- c -->" + nl
            + "  <child a=\"x&quot;&lt;&amp;\">t&lt;&amp;</child>" + nl
            + "  <param name=\"n\" value=\"v\"/>" + nl
            + "</root>" + nl, out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void writeDOMRejectsOtherNodeTypes() {
        Document d = DOMUtils.newDocument();
        Element root = d.createElement("root");
        // A CDATA section is DOM node type 4, which the writer rejects, naming the parent tag and
        // the type number.
        root.appendChild(d.createCDATASection("x"));
        InternalErrorException e = assertThrows(InternalErrorException.class,
            () -> DOMUtils.writeDOM(root, new ByteArrayOutputStream()));
        assertEquals("internal error: Element <root> has a child node of unsupported type 4", e.getMessage());
    }
}
