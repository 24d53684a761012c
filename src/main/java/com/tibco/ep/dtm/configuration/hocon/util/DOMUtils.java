package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class provide static utilities for working with the Java DOM classes (org.w3c.dom.*).
 */
public class DOMUtils {

    /**
     * Creates a new DOM Document object.
     *
     * @return
     *            a new DOM Document object.
     */
    public static Document newDocument() {

        // Each call builds a new factory and builder, so the returned documents never share a
        // builder.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A ParserConfigurationException is only expected from a misconfigured platform. It is
            // raised as an unchecked internal error so callers need not handle a checked
            // exception.
            throw new InternalErrorException(UtilMessageBundle.DOM_UTILS_BUILDER_CREATE_ERROR);
        }
        return documentBuilder.newDocument();
    }

    /**
     * Creates a "param" Element for a Document.
     *
     * @param document
     *            The Document the Element is being created for.
     * @param paramName
     *            The name of the "param".
     * @param paramValue
     *            The value of the "param".
     * @return The created Element.
     */
    public static Element createParam(Document document, String paramName, String paramValue) {

        BasicUtils.assertNotNull("document", document);
        BasicUtils.assertNotNull("paramName", paramName);
        BasicUtils.assertNotNull("paramValue", paramValue);

        Element elt = document.createElement("param");
        elt.setAttribute("name", paramName);
        elt.setAttribute("value", paramValue);

        return elt;
    }
    /**
     * Creates an enciphered "param" Element for a Document.
     *
     * @param document
     *            The Document the Element is being created for.
     * @param paramName
     *            The name of the "param".
     * @param paramValue
     *            The encrypted value of the "param".
     * @return The created Element.
     */
    public static Element createEncipheredParam(Document document, String paramName, String paramValue) {

        BasicUtils.assertNotNull("document", document);
        BasicUtils.assertNotNull("paramName", paramName);
        BasicUtils.assertNotNull("paramValue", paramValue);

       // The element name is fixed to "param". Unlike createEncipheredElt, paramName is required
       // here.
       return createEncipheredElt(document, "param", paramName, paramValue);

    }
    /**
     * Creates an enciphered Element for a Document. This could be used for any Element such as
     * a direct parameter or a special Element.
     *
     * @param document
     *            The Document the Element is being created for.
     * @param eltName
     *            The name of the element.
     * @param paramName
     *            for param Element, name of the param or null
     * @param paramValue
     *            The encrypted value of the Element.
     * @return The created Element.
     */
    public static Element createEncipheredElt(Document document, String eltName, String paramName, String paramValue) {
        BasicUtils.assertNotNull("document", document);
        BasicUtils.assertNotNull("eltName", eltName);
        BasicUtils.assertNotNull("paramValue", paramValue);
        Element elt = document.createElement(eltName);
        // A null paramName leaves out the "name" attribute, for elements that are not params.
        if(paramName != null){
        	elt.setAttribute("name", paramName);
        }
 
        elt.setAttribute("value", paramValue);
        // This "enciphered" flag is the only difference from createParam output. The value is
        // stored as given and is not encrypted here.
        elt.setAttribute("enciphered", "true");
        return elt;
    }

    /**
     * Tests to see if the Element contains any data, i.e. any child nodes or attributes.
     *
     * @param elt
     *            The Element to check.
     * @return Returns true if the Element contains any data, otherwise returns false.
     */
    public static boolean hasContent(Element elt) {
        BasicUtils.assertNotNull("elt", elt);
        // A comment child or whitespace-only text also counts as content.
        return (elt.hasChildNodes() || elt.hasAttributes());
    }
    


    /**
     * Writes an Element to a stream, pretty printing.
     *
     * @param root The Element to write.
     * @param out The stream to write to.
     * @throws IOException
     *         Thrown if there is a problem writing to {@code out}.
     */
    public static void writeDOM(Element root, OutputStream out)           
            throws IOException {
        BasicUtils.assertNotNull("root", root);
        BasicUtils.assertNotNull("out", out);

        // Closing these writers also closes the caller's stream. The charset must stay UTF-8 to
        // match the encoding stated in the declaration below.
        try (OutputStreamWriter osw = new OutputStreamWriter(out, Charset.forName("UTF-8")); 
                BufferedWriter bw = new BufferedWriter(osw);) {
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            bw.newLine();

            // The root starts with no indent, and each nested level adds two spaces.
            writeElement(bw, root, "");
        }
    }

    private static void writeElement(BufferedWriter bw, Element elt, String indent) throws IOException {

        // An element with no children is written as <tag/>, even if it has attributes.
        boolean selfTerminated = !elt.hasChildNodes();

        bw.write(indent);
        bw.write("<"); //$NON-NLS-1$
        bw.write(elt.getTagName());

        // Write attributes.
        writeAttributes(bw, elt);

        // Check for self termination.
        if (selfTerminated) {
            bw.write("/>");
            bw.newLine();
        } else {
            bw.write(">");
            NodeList children = elt.getChildNodes();
            // The line break after the opening tag is written only before the first comment or
            // element child. An element holding only text stays on one line, e.g. <a>x</a>.
            boolean writtenNewline = false;
            for (int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.COMMENT_NODE) {
                    if (!writtenNewline) {
                        bw.newLine();
                        writtenNewline = true;
                    }
                    writeComment(bw, (Comment) child, indent + "  ");
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (!writtenNewline) {
                        bw.newLine();
                        writtenNewline = true;
                    }
                    writeElement(bw, (Element) child, indent + "  ");
                } else if (child.getNodeType() == Node.TEXT_NODE) {
                    // Text is written with its markup characters escaped, with no indent or line
                    // break added around it.
                    bw.write(quoteValue(((Text) child).getData()));
                } else {
                    // Only comment, element and text children are supported. Any other node type
                    // stops the write, and whatever was already written stays in the stream.
                    throw new InternalErrorException(MessageFormat.format(UtilMessageBundle.DOM_UTILS_WRONG_CHILD_NODE_TYPE,
                            elt.getTagName(), child.getNodeType()));
                }
            }

            // The closing tag is indented only when the children were put on their own lines.
            if (writtenNewline) {
                bw.write(indent);
            }
            bw.write("</"); //$NON-NLS-1$
            bw.write(elt.getTagName());
            bw.write(">");
            bw.newLine();
        }
    }

    private static void writeAttributes(BufferedWriter bw, Element elt) throws IOException {
        NamedNodeMap attrs = elt.getAttributes();
        // Attributes are written in the order the NamedNodeMap returns them.
        for (int i = 0; i < attrs.getLength(); ++i) {
            Attr attr = (Attr) attrs.item(i);
            bw.write(" ");
            bw.write(attr.getNodeName());
            bw.write("=\"");
            bw.write(quoteValue(attr.getNodeValue()));
            bw.write("\"");
        }
    }

    private static String quoteValue(String v) {
        // "&" must be replaced first, or the "&" of each later entity would become "&amp;".
        // Example: a"b&c becomes a&quot;b&amp;c.
        return v.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;")
            .replaceAll(">", "&gt;");
    }

    private static void writeComment(BufferedWriter bw, Comment comment, String indent) throws IOException {
        bw.write(indent);
        bw.write("<!--");
        bw.write(comment.getData());
        bw.write("-->");
        bw.newLine();
    }
}
