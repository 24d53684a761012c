/*
 * Checks schema lookup over the test schemas in two ways. A SchemaNavigator is built either from a
 * config type and class name, or from partial document text plus a cursor offset. A SchemaExplorer
 * answers questions about the schema at a dotted path. Unknown paths and classes give null rather
 * than an exception.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SchemaExplorerTest {

    @Test
    void navigatorFindsSchemasByPath() {
        SchemaNavigator nav = new SchemaNavigator("com.example.node", "Engine");
        assertEquals("Engine", nav.getRootSchema().asConfigObject().get("title").unwrapped());
        // A full document path with the configuration.Engine prefix resolves to the same kind of
        // schema as a bare class-relative path, and array elements are addressed by an index in
        // brackets.
        assertEquals(List.of(Schema.Type.STRING), nav.getSchemaForPath("configuration.Engine.name").getTypes());
        assertEquals(List.of(Schema.Type.INTEGER), nav.getSchemaForPath("listeners[0].backlog").getTypes());
        assertEquals(List.of(Schema.Type.INTEGER), nav.getSchemaForPath("configuration.Engine.adminPort").getTypes());
        assertNull(nav.getSchemaForPath("configuration.Engine.nothing"));
        assertNull(new SchemaNavigator("com.example.node", "Missing").getRootSchema());
    }

    @Test
    void navigatorFromTextAndCursor() {
        // The text stops inside an unfinished array element, so type and class name must be read
        // from an incomplete document; the offset equal to the text length puts the cursor at the
        // very end.
        String text = "name = n\ntype = \"com.example.node\"\nconfiguration {\n  Engine {\n    listeners = [ { address = ";
        SchemaNavigator nav = new SchemaNavigator(text, text.length());
        assertEquals("com.example.node", nav.getConfigType());
        assertEquals("Engine", nav.getConfigClassName());
        assertNotNull(nav.getSchemaForPath(new PathGenerator(text).getPathAtOffset(text.length())));
        SchemaExplorer ex = new SchemaExplorer(text, text.length());
        assertEquals(List.of(Schema.Type.STRING), ex.getTypes("configuration.Engine.listeners[0].address"));
        // Offset 10 falls before any type line, so no config type is known and no root schema can
        // be found.
        assertNull(new SchemaNavigator("configuration { Engine { ", 10).getRootSchema());
    }

    @Test
    void explorerAnswersForAPath() {
        SchemaExplorer ex = new SchemaExplorer("com.example.node", "Engine");
        // With no path the explorer answers for the class schema root, which is an object.
        assertEquals(List.of(Schema.Type.OBJECT), ex.getTypes());
        assertEquals("An engine's settings", ex.getDescription());
        assertEquals("The engine name", ex.getDescription("name"));
        assertEquals("Engine", ex.getTitle());
        assertEquals(Set.of("fast", "safe"), ex.getEnumeratedValues("mode").stream().map(ConfigValue::unwrapped).collect(Collectors.toSet()));
        assertEquals(2, ex.getEnumeratedValues("legacy").size());
        assertEquals(ConfigValueFactory.fromAnyRef(2000), ex.getDefaultValue("port"));
        // An empty path yields the root default as one object; atKey wraps it so the port default
        // of 2000 can be read back as x.port.
        assertEquals(2000, ex.getDefaultValue("").atKey("x").getInt("x.port"));
        // The Draft06 root default is assembled from the defaults of its properties low and high,
        // each 1.
        assertEquals(Map.of("low", 1, "high", 1), new SchemaExplorer("com.example.drafts", "Draft06").getDefaultValue("").unwrapped());
        assertEquals(List.of("hostname"), ex.getStringFormats("host"));
        assertEquals("use mode instead", ex.getDeprecationInfo("legacy"));
        assertNull(ex.getDeprecationInfo("name"));
        assertTrue(ex.isReadOnly("secret"));
        assertFalse(ex.isReadOnly("name"));
        // Property matching is a prefix match over property names: "m" gives memory and mode, and
        // the empty prefix matches every property, including listeners.
        assertEquals(Set.of("memory", "mode"), ex.getMatchingProperties("m"));
        assertTrue(ex.getMatchingProperties("").contains("listeners"));
        assertEquals("com.example.node", ex.getConfigType());
        assertEquals("Engine", ex.getConfigClassName());
        assertEquals("Engines", ex.getPrimaryCategory());
        assertEquals(Set.of("Runtime", "Network"), ex.getOtherCategories());
    }
}
