/*
 * Checks that schemas naming each supported meta-schema through "$schema" are validated against
 * it. Valid class schemas pass, wrong keyword values become errors placed on the offending line,
 * unresolvable schemas yield SchemaNotFound, and a SchemaNavigator builds from a valid schema but
 * throws on a broken one. Each test makes its own Validator.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;

class MetaSchemaTest {

    /**
     * Draft-04, 06 and 07 ids plus 2019-09 under both http and https; each one becomes the
     * "$schema" of the documents in wrongKeywordValuesAreErrorsAtTheirLine.
     */
    static final String[] META_SCHEMA_IDS = {
        "http://json-schema.org/draft-04/schema#",
        "http://json-schema.org/draft-06/schema#",
        "http://json-schema.org/draft-07/schema#",
        "http://json-schema.org/draft/2019-09/schema",
        "https://json-schema.org/draft/2019-09/schema" };

    @Test
    void classSchemasOfEachDraftAreValid() throws Exception {
        Validator v = new Validator();
        for (String schema : new String[] { "/com/example/drafts/Draft04.schema", "/com/example/drafts/Draft06.schema",
                "/com/example/drafts/Draft07.schema", "/com/example/meta/Umbrella.schema" }) {
            ValidationResult r = v.validate(new SchemaReference(schema));
            assertFalse(r.hasErrors(), schema + ": " + r.getProblemsAsString());
        }
    }

    @Test
    void wrongKeywordValuesAreErrorsAtTheirLine() {
        Validator v = new Validator();
        for (String id : META_SCHEMA_IDS) {
            // Uses forms every draft must accept: format as a list, deprecated as a string, and
            // the integerWithUnitSuffix type.
            String good = "\"$schema\" = \"" + id + "\"\ntype = object\nproperties {\n  a { type = string, format = [ hostname ] }\n"
                + "  b { type = integerWithUnitSuffix, deprecated = \"use c\" }\n}\nrequired = [ a ]\n";
            ValidationResult r = v.validate(ConfigFactory.parseString(good));
            assertFalse(r.hasErrors(), id + ": " + r.getProblemsAsString());
            for (String bad : new String[] { "type = 5", "minimum = x", "required = a", "properties { p { maxLength = -1 } }" }) {
                r = v.validate(ConfigFactory.parseString("\"$schema\" = \"" + id + "\"\n" + bad + "\n"));
                assertTrue(r.hasErrors(), id + " " + bad);
                for (ValidationProblem p : r.getErrors()) {
                    // Every error must carry that line, not only the first one reported.
                    assertEquals(2, p.getOrigin().getLineNumber(), id + " " + bad + ": " + p);
                }
            }
        }
    }

    @Test
    void unknownSchemaIsNotFound() throws Exception {
        ValidationResult r = new Validator().validate(new SchemaReference("/com/example/meta/None.schema"));
        assertEquals(ProblemType.SchemaNotFound, r.getError(0).getType());
        // An id with no known meta-schema fails the same way as a missing schema file.
        r = new Validator().validate(ConfigFactory.parseString("\"$schema\" = \"http://example.com/unknown\"\n"));
        assertEquals(ProblemType.SchemaNotFound, r.getError(0).getType());
    }

    @Test
    void navigatorFromUmbrellaSchema() throws Exception {
        Validator v = new Validator();
        SchemaNavigator nav = new SchemaNavigator(new SchemaReference("/com/example/meta/Umbrella.schema"), v, "server");
        assertNotNull(nav.getRootSchema().asConfigObject().get("properties"));
        assertNotNull(nav.getSchemaForPath("server.port"));
        ValidationException e = assertThrows(ValidationException.class,
            () -> new SchemaNavigator(new SchemaReference("/com/example/node/Broken.schema"), v, "x"));
        // The failure must name the keyword with the bad value, here minLength.
        assertTrue(e.getMessage().contains("minLength"), e.getMessage());
    }
}
