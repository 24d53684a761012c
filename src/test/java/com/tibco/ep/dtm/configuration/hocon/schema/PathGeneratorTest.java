/*
 * Exercises PathGenerator, which turns a character offset in HOCON text into the key path at that
 * point and reads the top-level type value. The text may be complete, cut off at the cursor or
 * malformed. pathAtBar marks the cursor with "|" and strips it. Cases cover nested objects, array
 * indices, dotted and quoted keys, brackets hidden in comments and strings, and broken input that
 * must not throw.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PathGeneratorTest {

    /** the path where "|" stands in the text, the "|" taken out */
    private static String pathAtBar(String textWithBar) {
        // Taken before the bar is removed, so the index is the offset of the character that
        // followed the bar.
        int cursor = textWithBar.indexOf('|');
        return new PathGenerator(textWithBar.replace("|", "")).getPathAtOffset(cursor);
    }

    @Test
    void completeDocument() {
        String doc = "name = n\nversion = \"1.0\"\ntype = com.example.node\n"
            + "configuration {\n  Foo {\n    a = 1\n    b { c = |x }\n  }\n}\n";
        assertEquals("configuration.Foo.b.c", pathAtBar(doc));
        assertEquals("com.example.node", new PathGenerator(doc.replace("|", "")).getTypePropertyValue());
        // The cursor sits before Foo's closing brace, after a's value has ended, so the path is
        // the enclosing object's.
        assertEquals("configuration.Foo", pathAtBar("configuration {\n  Foo {\n    a = 1\n|  }\n}\n"));
        // Past the root's closing brace the path is empty.
        assertEquals("", pathAtBar("{ a = 1\n}|"));
    }

    @Test
    void documentCutOffAtCursor() {
        assertEquals("configuration.Foo.a", pathAtBar("type = t\nconfiguration { Foo { a = |"));
        assertEquals("configuration.Foo.a", pathAtBar("type = t\nconfiguration = { Foo : { a : |"));
        assertEquals("configuration.Foo.ab", pathAtBar("configuration { Foo { ab|"));
        // After the comma, a's value is finished and the cursor belongs to Foo.
        assertEquals("configuration.Foo", pathAtBar("configuration { Foo {\n  a = 1,|"));
    }

    @Test
    void arrayElements() {
        // The third element is index 2 whether elements are split by commas or newlines, as the
        // l[1] cases also show.
        assertEquals("configuration.aeron[2].x",
            pathAtBar("configuration { aeron = [\n  { x = 1 },\n  { x = 2 }\n  { x = |"));
        assertEquals("l[1]", pathAtBar("l = [ 1, |"));
        assertEquals("l[1]", pathAtBar("l = [\n 1\n |"));
        assertEquals("m[0][1].k", pathAtBar("m = [[ 1, { k = |"));
    }

    @Test
    void dottedAndQuotedKeys() {
        assertEquals("configuration.Foo.a", pathAtBar("configuration.Foo { a = |"));
        // A quoted key keeps its quotes and its dot as one segment, and += counts as an
        // assignment.
        assertEquals("configuration.\"x.y\".z", pathAtBar("configuration { \"x.y\".z += |"));
        // Offset 6 is the end of the text; the unquoted key with a space comes back quoted.
        assertEquals("\"a b\"", new PathGenerator("a b = ").getPathAtOffset(6));
    }

    @Test
    void commentsAndStringsHideBrackets() {
        assertEquals("configuration.Foo.b", pathAtBar("configuration { # { [ }\n Foo { // ] }\n"
            + " a = \"}{\", s = \"\"\"multi\n}]\"\"\", b = |"));
    }

    @Test
    void typeProperty() {
        assertEquals("\"com.example.node\"", new PathGenerator("{ type = \"com.example.node\" }").getTypePropertyValue());
        // With a repeated type key the last value is returned.
        assertEquals("t2", new PathGenerator("type: t1\ntype: t2").getTypePropertyValue());
        assertNull(new PathGenerator("configuration { Foo { type = nested } }").getTypePropertyValue());
        assertNull(new PathGenerator("name = x\nversion = 1").getTypePropertyValue());
        assertNull(new PathGenerator("type = {").getTypePropertyValue());
    }

    @Test
    void brokenTextNeverThrows() {
        for (String broken : new String[] { "", "}", "]]]", "\"unterminated", "\"\"\"open", "${x", "a = [ } ", "+= = :", "\\" }) {
            PathGenerator pg = new PathGenerator(broken);
            pg.getTypePropertyValue();
            // Offsets run from 0 to the length inclusive, so the end of the text is queried too.
            for (int i = 0; i <= broken.length(); i++) {
                assertNotNull(pg.getPathAtOffset(i));
            }
        }
        assertEquals("b", new PathGenerator("a = 1 }\nb = |").getPathAtOffset(12));
        assertEquals("", new PathGenerator("a").getPathAtOffset(-5));
    }
}
