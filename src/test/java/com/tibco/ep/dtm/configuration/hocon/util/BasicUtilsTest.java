/*
 * Covers small shared helpers: key quoting, sorted copies of collections and maps, OS code
 * detection with a system property override, default properties, a null check naming the argument,
 * exception chain rendering, and a check that every message bundle constant has text.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.typesafe.config.ConfigException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BasicUtilsTest {

    @Test
    void quoteKeyAndPredictableOrder() {
        // A dotted key is quoted so it stays a single path element.
        assertEquals("\"a.b\"", BasicUtils.quoteKey("a.b"));
        // predictableOrder sorts and drops duplicates: c, a, b, a becomes a, b, c.
        assertEquals(List.of("a", "b", "c"), List.copyOf(BasicUtils.predictableOrder(List.of("c", "a", "b", "a"))));
        // For a map, the keys come out sorted, giving a stable iteration order.
        assertEquals(List.of("x", "y"), List.copyOf(BasicUtils.predictableOrder(Map.of("y", 1, "x", 2)).keySet()));
    }

    @Test
    void osCodeOverrideAndDefaults() {
        // The previous value is restored in finally so other tests see the same environment; if
        // there was none, the property stays cleared.
        String saved = System.getProperty(BasicUtils.SYS_PROP_OS_CODE);
        try {
            System.setProperty(BasicUtils.SYS_PROP_OS_CODE, BasicUtils.OS_CODE_OSX);
            // Overriding with the OSX code yields the current code followed by its legacy form.
            assertArrayEquals(new String[] { BasicUtils.OS_CODE_OSX, BasicUtils.LEGACY_OS_CODE_OSX }, BasicUtils.getDTMOSCodes());
            System.clearProperty(BasicUtils.SYS_PROP_OS_CODE);
            // With the override cleared, the code comes from the running platform, so only
            // non-null is checked.
            assertNotNull(BasicUtils.getDTMOSCode());
        } finally {
            if (saved != null) {
                System.setProperty(BasicUtils.SYS_PROP_OS_CODE, saved);
            }
        }
        assertEquals("n1", BasicUtils.getDefaultProperties("n1").getProperty(BasicUtils.BUILTIN_NODE_NAME));
    }

    @Test
    void assertNotNullNamesTheArgument() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> BasicUtils.assertNotNull("thing", null));
        assertEquals("Argument \"thing\" must not be null", e.getMessage());
    }

    @Test
    void outputExceptionWritesCauseChain() {
        Exception e = new Exception("outer", new ConfigException.Generic("config problem",
            new InternalErrorException("inner")));
        String s = ExceptionUtils.outputException(e, new StringBuilder()).toString();
        String nl = System.lineSeparator();
        // Each cause is indented two more spaces; the config exception shows only its message, and
        // InternalErrorException adds its "internal error: " prefix.
        assertTrue(s.startsWith("java.lang.Exception: outer" + nl + "  Caused by: config problem" + nl
            + "    Caused by: " + InternalErrorException.class.getName() + ": internal error: inner"), s);
        // Stack frames follow, indented deeper than the last cause.
        assertTrue(s.contains(nl + "        at "), s);
        s = ExceptionUtils.outputException(new IllegalStateException("bad"), new StringBuilder()).toString();
        // An unchecked exception from elsewhere is labelled an internal error and shown with its
        // class name.
        assertTrue(s.startsWith("internal error: java.lang.IllegalStateException: bad" + nl), s);
    }

    @Test
    void everyMessageHasText() throws Exception {
        for (Class<?> bundle : new Class<?>[] { UtilMessageBundle.class, SchemaMessageBundle.class }) {
            for (Field f : bundle.getDeclaredFields()) {
                // Only static String fields are message texts; a value equal to its own field name
                // counts as missing text.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                    String text = (String) f.get(null);
                    assertNotNull(text, f.getName());
                    assertNotEquals(f.getName(), text);
                }
            }
        }
    }
}
