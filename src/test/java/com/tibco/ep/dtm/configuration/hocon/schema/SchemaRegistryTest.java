/*
 * Exercises SchemaRegistry over the schemas the test provider lists: indexing by config type and
 * class name, category and type listings, regex searches, and generation of sample configs and
 * full sample documents. The provider lists four paths but only two classes end up indexed, so a
 * path with no resource and a schema that fails to parse are left out instead of failing
 * construction. Generated sample documents are fed back through the Validator, so sample
 * generation must always produce documents that pass validation.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SchemaRegistryTest {

    /**
     * JUnit creates a new test instance per test method by default, so each test gets its own
     * registry.
     */
    private final SchemaRegistry registry = new SchemaRegistry();

    /**
     * Reducing results to class names keeps the assertions independent of SchemaInfo equality and
     * set order.
     */
    private static Set<String> classNames(Set<SchemaRegistry.SchemaInfo> infos) {
        return infos.stream().map(SchemaRegistry.SchemaInfo::getConfigClassName).collect(Collectors.toSet());
    }

    @Test
    void indexesTheProvidedSchemas() {
        Set<String> names = new java.util.HashSet<>();
        registry.forEach(info -> names.add(info.getConfigClassName()));
        assertEquals(Set.of("Engine", "Catalog"), names);
        assertEquals(Set.of("Engines", "Runtime", "Network", "Storage", "Inventory"), registry.allCategories());
        assertEquals(Set.of("com.example.node", "com.example.registry"), registry.allConfigTypes());
        assertEquals(Set.of("Catalog"), registry.allConfigClassNamesInType("com.example.registry"));
        // Lookup ignores case in both the config type and the class name: "COM.example.Registry"
        // and "catalog" still find the Catalog entry.
        SchemaRegistry.SchemaInfo info = registry.getSchemaInfo("COM.example.Registry", "catalog");
        assertEquals("Catalog", info.getLabel());
        assertEquals("A catalog of items", info.getDescription());
        // The resource path is the config type with dots turned into slashes, followed by the
        // class name and .schema.
        assertEquals("/com/example/registry/Catalog.schema", info.getSchemaResourcePath());
        // Unparsable is in the provider's list but yields no entry.
        assertNull(registry.getSchemaInfo("com.example.registry", "Unparsable"));
    }

    @Test
    void patternSearches() {
        // The lowercase pattern cat.* matching Catalog shows that class name patterns are applied
        // without regard to case.
        assertEquals(Set.of("Catalog"), classNames(registry.getSchemaInfoMatchingConfigClassNamePattern("cat.*")));
        assertEquals(Set.of("Engine"), classNames(registry.getSchemaInfoMatchingConfigTypePattern(".*node")));
        assertEquals(Set.of("Engine", "Catalog"), classNames(registry.getSchemaInfoMatchingCategoryPattern("(Engines|Inventory)")));
        // Keyword search looks at property names and categories and reports how each hit matched;
        // the lowercase "storage" still matches category Storage.
        Set<String> how = registry.getSchemaInfoMatchingKeywordPattern("owner|storage").stream()
            .map(SchemaRegistry.MatchDescriptor::getHowMatched).collect(Collectors.toSet());
        assertEquals(Set.of("property owner", "category Storage"), how);
        assertTrue(registry.getSchemaInfoMatchingKeywordPattern("nothing").isEmpty());
        // A malformed regex surfaces as PatternSyntaxException instead of an empty result.
        assertThrows(PatternSyntaxException.class, () -> registry.getSchemaInfoMatchingKeywordPattern("(unclosed"));
    }

    @Test
    void sampleConfigs() {
        SchemaRegistry.SchemaInfo info = registry.getSchemaInfo("com.example.registry", "Catalog");
        // Required-only generation keeps just owner and the nested required maxItems inside
        // limits.
        assertEquals(ConfigFactory.parseString("owner = alice, limits { maxItems = 100 }").root(),
            info.getSampleConfig(true).root());
        // The full sample adds every optional property: raw is an empty object, and the tags keys
        // show that hyphenated property names are generated as well.
        Config all = ConfigFactory.parseString("owner = alice, limits { maxItems = 100, unit = kg, color = red }, raw {},"
            + " tags { some-tag = t, x-count = 7 }, level = 3");
        assertEquals(all.root(), info.getSampleConfig(false).root());
        assertEquals(all.root(), info.getSampleConfig(SampleGenerator.GenerateBehavior.ALL).root());
        // The boolean overloads map true to REQUIRED_ONLY and false to ALL, as the equal roots
        // show.
        assertEquals(info.getSampleConfig(true).root(), info.getSampleConfig(SampleGenerator.GenerateBehavior.REQUIRED_ONLY).root());
        // NON_DEFAULT drops only maxItems, so its sample value 100 equals the schema default,
        // while owner stays because it has none.
        assertEquals(ConfigFactory.parseString("owner = alice, limits { unit = kg, color = red }, raw {},"
            + " tags { some-tag = t, x-count = 7 }, level = 3").root(),
            info.getSampleConfig(SampleGenerator.GenerateBehavior.NON_DEFAULT).root());
    }

    @Test
    void sampleDocumentsValidate() throws Exception {
        for (SchemaRegistry.SchemaInfo info : registry) {
            // Each indexed class is checked in both required-only and full mode.
            for (boolean requiredOnly : new boolean[] { true, false }) {
                String text = info.getSampleDocument(requiredOnly);
                Config doc = ConfigFactory.parseString(text);
                assertEquals("sample-" + info.getConfigClassName() + "-document", doc.getString("name"));
                assertEquals(info.getConfigType(), doc.getString("type"));
                assertTrue(doc.hasPath("version"));
                assertTrue(text.startsWith("# Sample configuration of type " + info.getConfigType()), text);
                // Validating with empty substitution properties shows the sample depends on no
                // external variables.
                ValidationResult r = new Validator().validate(new StringReader(text), "sample", new Properties());
                assertFalse(r.hasErrors(), text + r.getProblemsAsString());
            }
        }
        String text = registry.getSchemaInfo("com.example.registry", "Catalog").getSampleDocument(false);
        // The full Catalog document carries schema descriptions as comments, plus markers that say
        // whether a value is the default or a sample.
        assertTrue(text.contains("# Who owns the catalog\n"), text);
        assertTrue(text.contains("# Catalog limits\n"), text);
        assertTrue(text.contains("# default value\n"), text);
        assertTrue(text.contains("# sample value\n"), text);
    }

    @Test
    void callersHeaderAndOptionsStayTheirs() throws Exception {
        SchemaRegistry.SchemaInfo info = registry.getSchemaInfo("com.example.node", "Engine");
        // A header containing a newline is rendered as one "# " comment line per header line.
        ConfigRenderer.RenderOptions options = new ConfigRenderer.RenderOptions().setHeaderComment("My header\nsecond line");
        StringWriter w = new StringWriter();
        info.getSampleDocument(options, true, w);
        assertTrue(w.toString().startsWith("# My header\n# second line\n"), w.toString());
        // The Writer and String variants must produce identical text.
        assertEquals(w.toString(), info.getSampleDocument(options, true));
        // Rendering must leave the caller's options unchanged.
        assertEquals("My header\nsecond line", options.getHeaderComment());
        // copyOf gives independent options; an empty header suppresses the leading comment
        // entirely.
        ConfigRenderer.RenderOptions copy = options.copyOf().setHeaderComment("");
        assertFalse(info.getSampleDocument(copy, true).startsWith("#"));
        StringWriter w2 = new StringWriter();
        // The Writer variant with requiredOnly false includes the optional adminPort.
        info.getSampleDocument(false, w2);
        assertTrue(ConfigFactory.parseString(w2.toString()).hasPath("configuration.Engine.adminPort"));
    }
}
