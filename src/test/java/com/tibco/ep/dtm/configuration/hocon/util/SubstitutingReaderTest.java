/*
 * Runs text through SubstitutingReader with a Properties map and checks the result: ${name} is
 * replaced by its property, ${name:-default} falls back to the default, and an undefined name
 * fails with the document name and line number.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SubstitutingReaderTest {

    /**
     * Drains the reader into a string; "doc.conf" is only the name that error messages report.
     */
    private static String substitute(String text, Properties svars) throws IOException {
        StringWriter w = new StringWriter();
        try (Reader r = new SubstitutingReader(new StringReader(text), svars, "doc.conf")) {
            r.transferTo(w);
        }
        return w.toString();
    }

    @Test
    void replacesVariablesAndDefaults() throws IOException {
        Properties p = new Properties();
        p.setProperty("port", "2000");
        // A defined property wins over its default, so ${port:-1} gives 2000, not 1.
        assertEquals("a = 2000\nb = localhost\nc = 2000", substitute("a = ${port}\nb = ${host:-localhost}\nc = ${port:-1}", p));
        // "$ {x}" with a space is not a reference and passes through unchanged.
        assertEquals("plain $ {x} text", substitute("plain $ {x} text", p));
    }

    @Test
    void undefinedVariableIsAnErrorAtItsLine() {
        IOException e = assertThrows(IOException.class, () -> substitute("a = 1\n\nb = ${missing}\n", new Properties()));
        assertEquals("Error at doc.conf: 3: substitution variable \"missing\" is not defined", e.getMessage());
    }
}
