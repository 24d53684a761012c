/*
 * Covers ConfigUtils: parsing from a reader with errors that name the document and the offending
 * line, refusal of includes, getters that return null or a caller default when a path is absent,
 * path building with quoted keys, rendering a Config back as HOCON without comments, and a
 * comparison that treats absent keys and null values alike.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {

    @Test
    void parseErrorCarriesOffendingLine() {
        ConfigException e = assertThrows(ConfigException.class, () -> ConfigUtils.parseReader(
            new StringReader("a = 1\nb = [1, 2\nc = 3\n"), "test document", "doc.conf"));
        assertTrue(e.getMessage().startsWith("doc.conf: "), e.getMessage());
        assertTrue(e.getMessage().contains(", in line: "), e.getMessage());
    }

    @Test
    void includeIsRefusedWithBundleMessage() {
        // The include is refused, and the message uses the document description given as the
        // second argument.
        ConfigException e = assertThrows(ConfigException.class, () -> ConfigUtils.parseReader(
            new StringReader("include \"other.conf\"\n"), "test document", "doc.conf"));
        assertTrue(e.getMessage().contains("include of other.conf"), e.getMessage());
        assertTrue(e.getMessage().contains("includes are not supported in a test document"), e.getMessage());
    }

    @Test
    void gettersFallBackToDefaults() {
        Config c = ConfigUtils.parseReader(new StringReader("s = x, b = true, i = 7, o { k = v }, l = [a, b]"));
        assertEquals("x", ConfigUtils.getString(c, "s"));
        // Absent paths give null for object getters, while primitive getters return the caller's
        // default.
        assertNull(ConfigUtils.getString(c, "missing"));
        assertTrue(ConfigUtils.getBoolean(c, "b", false));
        assertTrue(ConfigUtils.getBoolean(c, "missing", true));
        assertEquals(7, ConfigUtils.getInt(c, "i", 0));
        assertEquals(3, ConfigUtils.getInt(c, "missing", 3));
        assertEquals("v", ConfigUtils.getConfig(c, "o").getString("k"));
        assertNull(ConfigUtils.getConfigValue(c, "missing"));
        assertEquals(2, ConfigUtils.getStringList(c, "l").size());
        assertNull(ConfigUtils.getConfigList(c, "missing"));
        // A present value of the wrong type still throws, because defaults cover only absence.
        assertThrows(ConfigException.class, () -> ConfigUtils.getInt(c, "s", 0));
    }

    @Test
    void appendToPathQuotesDottedKeys() {
        // Each appended key containing a dot is quoted; the existing path a.b is kept as is.
        assertEquals("a.b.\"x.y\".z", ConfigUtils.appendToPath("a.b", "x.y", "z"));
        // An empty base path gives just the key, with no leading dot.
        assertEquals("k", ConfigUtils.appendToPath("", "k"));
        // Without quoting, x.y becomes two path elements.
        assertEquals("a.x.y", ConfigUtils.appendToPathWithoutQuoting("a", "x.y"));
        // At least one key is required, and empty keys are rejected, each with its bundle message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ConfigUtils.appendToPath("a"));
        assertEquals(UtilMessageBundle.CONFIG_UTILS_NO_KEYS, e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> ConfigUtils.appendToPathWithoutQuoting("a", "b", ""));
        assertEquals(UtilMessageBundle.CONFIG_UTILS_EMPTY_KEY, e.getMessage());
    }

    @Test
    void renderConfigWritesParsableHocon() throws Exception {
        Config c = ConfigFactory.parseString("a { b = 1, c = [x, y] }");
        StringWriter w = new StringWriter();
        ConfigUtils.renderConfig(c, w);
        // No "#" means no origin comments are written, and reparsing gives the same root.
        assertFalse(w.toString().contains("#"));
        assertEquals(c.root(), ConfigFactory.parseString(w.toString()).root());
    }

    @Test
    void equalsMissingIsNullTreatsAbsentAsNull() {
        // a's null-valued y, p and r are simply absent in b, including r inside an object within a
        // list, so the comparison recurses into lists and objects in both directions.
        Config a = ConfigFactory.parseString("x = 1, y = null, o { p = null, q = [1, {r = null}] }");
        Config b = ConfigFactory.parseString("x = 1, o { q = [1, {}] }");
        assertTrue(ConfigUtils.equalsMissingIsNull(a.root(), b.root()));
        assertTrue(ConfigUtils.equalsMissingIsNull(b.root(), a.root()));
        assertFalse(ConfigUtils.equalsMissingIsNull(a.root(), ConfigFactory.parseString("x = 2").root()));
        // Lists of different lengths stay unequal; absent-as-null does not pad list elements.
        assertFalse(ConfigUtils.equalsMissingIsNull(ConfigFactory.parseString("l = [1]").getList("l"),
                                                     ConfigFactory.parseString("l = [1, 2]").getList("l")));
    }
}
