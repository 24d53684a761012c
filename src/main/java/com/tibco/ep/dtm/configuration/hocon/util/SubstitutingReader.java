package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * A Reader that replaces substitution variables in the text of another Reader.
 * <p>
 * Each {@code ${name}} is replaced by the value of {@code name} in the substitution variables, and
 * {@code ${name:-default}} by that value or, when {@code name} is not defined, by {@code default}.
 * The whole source is read and substituted when the reader is constructed, so errors are raised
 * before any text is parsed. An error is an IOException whose message reads
 * {@code Error at <sourceDesc>: <line>: <description>}, with a 1-based line number.
 */
public class SubstitutingReader extends Reader {

    private static final String REF_START = "${";
    private static final String REF_END = "}";
    private static final String DEFAULT_SEPARATOR = ":-";

    private final StringReader substituted;

    /**
     * Reads the source and substitutes its variables.
     *
     * @param reader The source text. It is read to its end and closed.
     * @param svars The substitution variables.
     * @param sourceDesc A description of the source, used in error messages.
     * @throws IOException if the source cannot be read or names an undefined variable.
     */
    public SubstitutingReader(Reader reader, Properties svars, String sourceDesc) throws IOException {
        BasicUtils.assertNotNull("reader", reader);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);

        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        try (reader) {
            while ((n = reader.read(buf)) != -1) {
                text.append(buf, 0, n);
            }
        }

        StringBuilder out = new StringBuilder(text.length());
        int pos = 0;
        int start;
        while ((start = text.indexOf(REF_START, pos)) != -1) {
            int end = text.indexOf(REF_END, start + REF_START.length());
            if (end == -1) {
                // an unterminated reference is left for the HOCON parser to report
                break;
            }
            String ref = text.substring(start + REF_START.length(), end);
            int sep = ref.indexOf(DEFAULT_SEPARATOR);
            String name = (sep == -1) ? ref : ref.substring(0, sep);
            String value = svars.getProperty(name);
            if (value == null && sep != -1) {
                value = ref.substring(sep + DEFAULT_SEPARATOR.length());
            }
            if (value == null) {
                int line = 1;
                for (int i = 0; i < start; i++) {
                    if (text.charAt(i) == '\n') {
                        line++;
                    }
                }
                throw new IOException("Error at " + sourceDesc + ": " + line + ": "
                    + MessageFormat.format(UtilMessageBundle.SUBSTITUTING_READER_UNDEFINED_VARIABLE, name));
            }
            out.append(text, pos, start).append(value);
            pos = end + REF_END.length();
        }
        out.append(text, pos, text.length());
        substituted = new StringReader(out.toString());
    }

    /**
     * @see java.io.Reader#read(char[], int, int)
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return substituted.read(cbuf, off, len);
    }

    /**
     * @see java.io.Reader#close()
     */
    @Override
    public void close() {
        substituted.close();
    }
}
