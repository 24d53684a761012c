/*
 * Drives the Validator end to end over small HOCON documents. Most documents come from doc, which
 * builds the envelope of name, version and type around one configuration class, so error lines are
 * predictable. Expected errors are checked by type, line and message text through oneError. The
 * tests cover single keyword rules, envelope checks, class schema lookup by type, substitution and
 * syntax errors, explicit schema references and a $schema key, draft-specific keywords,
 * cross-schema references, cycles, and turning problems into an exception.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.StringReader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    /** a document of type t with one configuration class; the first body line is line 6 */
    static String doc(String type, String className, String... body) {
        return "name = n\nversion = \"1.0\"\ntype = " + type + "\nconfiguration {\n  " + className + " {\n    "
            + String.join("\n    ", body) + "\n  }\n}\n";
    }

    static ValidationResult validate(Validator v, String text) {
        // Empty Properties means no substitution variables are available.
        return v.validate(new StringReader(text), "doc.conf", new Properties());
    }

    static ValidationResult engine(String... body) {
        return validate(new Validator(), doc("com.example.node", "Engine", body));
    }

    /** exactly one error, of this type, at this line, whose message names the text */
    static ValidationProblem oneError(ValidationProblemList result, ProblemType type, int line, String text) {
        // The message shows every problem, so a failing count explains itself.
        assertEquals(1, result.getErrorCount(), result.getProblemsAsString());
        ValidationProblem p = result.getError(0);
        assertEquals(type, p.getType(), p.toString());
        assertEquals(line, p.getOrigin().getLineNumber(), p.toString());
        assertTrue(p.toString().contains(text), p.toString());
        return p;
    }

    @Test
    void goodDocumentHasNoProblem() {
        // host is given together with port because host requires port, as the dependent-property
        // case below shows.
        ValidationResult r = engine("name = abc", "port = 2000", "mode = fast", "host = localhost", "memory = 64MiB",
            "listeners = [ { address = x, backlog = 5 } ]", "adminPort = 99");
        assertFalse(r.hasErrors(), r.getProblemsAsString());
        assertFalse(r.hasWarnings(), r.getProblemsAsString());
        assertEquals("abc", r.getDocument().getString("configuration.Engine.name"));
    }

    @Test
    void eachRuleGivesOneErrorAtItsLine() {
        oneError(engine("name = abc", "port = \"2000\""), ProblemType.ValueWrongType, 7, "port has value 2000 of type string, but must be of type integer");
        oneError(engine("port = 2000"), ProblemType.ObjectMissingRequiredProperty, 5, "missing required property name");
        oneError(engine("name = abc", "port = 80"), ProblemType.NumberTooSmall, 7, "greater than or equal to 1024");
        oneError(engine("name = abc", "mode = slow"), ProblemType.EnumInvalid, 7, "not one of \"fast\", \"safe\"");
        // The pattern ^[a-z]+$ rejects the uppercase A.
        oneError(engine("name = Abc"), ProblemType.StringInvalidRegexpMatch, 6, "does not match the pattern ^[a-z]+$");
        oneError(engine("name = abc", "port = 2000", "host = \"not a host!\""), ProblemType.StringInvalidHostName, 8, "not a valid host name");
        oneError(engine("name = abc", "extra = 1"), ProblemType.ObjectInvalidProperty, 7, "Property extra is not allowed");
        // 3k parses as a value with a unit suffix but is not a power of two, unlike 64MiB in the
        // good document.
        oneError(engine("name = abc", "memory = 3k"), ProblemType.IntegerNotPowerOfTwo, 7, "not a power of two");
        oneError(engine("name = abc", "memory = 3q"), ProblemType.IntegerUnitSuffixInvalid, 7, "memory");
        // An array fails the same unit-suffix check instead of producing a type error.
        oneError(engine("name = abc", "memory = [1]"), ProblemType.IntegerUnitSuffixInvalid, 7,
            "memory is not an integer with a valid unit suffix");
        oneError(engine("name = abc", "host = localhost"), ProblemType.ObjectMissingRequiredDependentProperty, 5, "must also have property port");
        // Element numbering starts at zero, so the second element is element 1, and the error is
        // reported at the listeners line.
        oneError(engine("name = abc", "listeners = [ { address = a }, { backlog = 1 } ]"), ProblemType.ObjectMissingRequiredProperty, 7,
            "listeners element 1 is missing required property address");
    }

    @Test
    void deprecatedPropertyIsAWarning() {
        // A deprecated property yields a warning, not an error, with the schema's deprecation text
        // after the colon.
        ValidationResult r = engine("name = abc", "legacy = true");
        assertFalse(r.hasErrors(), r.getProblemsAsString());
        assertEquals(1, r.getWarningCount());
        assertEquals(ProblemType.DeprecatedProperty, r.getWarning(0).getType());
        assertTrue(r.getWarning(0).toString().contains("legacy is deprecated: use mode instead"), r.getWarning(0).toString());
    }

    @Test
    void envelopeAndClassSchemaLookup() {
        ValidationResult r = validate(new Validator(), "name = n\nversion = \"1\"\nconfiguration { }\n");
        oneError(r, ProblemType.ObjectMissingRequiredProperty, 1, "missing required property type");
        // By default a class without a schema goes unchecked; setRequireDefaultSchema(true) turns
        // that into SchemaNotFound naming the expected resource path.
        assertFalse(validate(new Validator(), doc("com.example.node", "Unknown", "x = 1")).hasErrors());
        oneError(validate(new Validator().setRequireDefaultSchema(true), doc("com.example.node", "Unknown", "x = 1")),
            ProblemType.SchemaNotFound, 5, "/com/example/node/Unknown.schema");
        oneError(validate(new Validator(), doc("\"\"", "Server", "x = 1")), ProblemType.StringTooShort, 3, "type");
        // A class name with a space yields a schema path that is not a valid reference, raised as
        // InternalErrorException instead of a validation problem.
        InternalErrorException e = assertThrows(InternalErrorException.class,
            () -> validate(new Validator(), doc("com.example.node", "\"My Server\"", "x = 1")));
        assertTrue(e.getMessage().contains("Invalid schema reference /com/example/node/My Server.schema"), e.getMessage());
    }

    @Test
    void substitutionAndSyntaxErrors() {
        Properties svars = new Properties();
        svars.setProperty("engineName", "abc");
        Validator v = new Validator();
        String text = doc("com.example.node", "Engine", "name = ${engineName}", "port = ${port:-2000}");
        assertFalse(v.validate(new StringReader(text), "doc.conf", svars).hasErrors());
        oneError(validate(v, text), ProblemType.IOError, 6, "engineName");
        oneError(engine("name = [ abc"), ProblemType.HOCONSyntaxError, 7, "");
    }

    @Test
    void explicitSchemaReferences() throws Exception {
        // An explicit reference applies the schema to the whole document root, with no envelope or
        // class lookup.
        SchemaReference common = new SchemaReference("/com/example/drafts/Draft07.schema");
        Validator v = new Validator();
        oneError(v.validate(new StringReader("kind = tcp\npath = p\n"), "doc.conf", new Properties(), common),
            ProblemType.ObjectMissingRequiredProperty, 1, "port");
        Config c = ConfigFactory.parseString("kind = file\nport = 1\n");
        oneError(v.validate(c, common), ProblemType.ObjectMissingRequiredProperty, 1, "path");
        // With no reference argument, the document's own $schema key selects the schema.
        assertFalse(v.validate(ConfigFactory.parseString("\"$schema\" = \"/com/example/drafts/Draft07.schema\"\nkind = tcp\nport = 1")).hasErrors());
        oneError(v.validate(ConfigFactory.parseString("\"$schema\" = \"/com/example/drafts/Draft07.schema\"\nkind = tcp\n")),
            ProblemType.ObjectMissingRequiredProperty, 1, "port");
        // A reference whose fragment names a non-ASCII property must round-trip through toString
        // and the constructor.
        SchemaReference named = new SchemaReference("/com/example/drafts/Draft04.schema#/properties/\u540d");
        assertEquals(named, new SchemaReference(named.toString()));
    }

    @Test
    void keywordRulesOfEachDraft() {
        Validator v = new Validator();
        String t = "com.example.drafts";
        // day 2020-02-29 passes as a leap day while month 13 fails, so dates are checked against
        // the calendar, not just their shape.
        assertFalse(validate(v, doc(t, "Draft04", "ratio = 9.5", "level = 1", "named { name = x, size = 2 }", "choice = null",
            "day = \"2020-02-29\"")).hasErrors());
        oneError(validate(v, doc(t, "Draft04", "day = \"2020-13-01\"")), ProblemType.StringInvalidDate, 6, "day");
        // The enum lists null, so the null literal is accepted and quoted as "null" in the
        // message.
        oneError(validate(v, doc(t, "Draft04", "choice = b")), ProblemType.EnumInvalid, 6, "not one of \"a\", \"null\"");
        // 9.5 passes and 10 fails, so 10 is an exclusive maximum in both Draft04 and Draft06,
        // whichever way each draft states it.
        oneError(validate(v, doc(t, "Draft04", "ratio = 10")), ProblemType.NumberTooBig, 6, "less than 10");
        oneError(validate(v, doc(t, "Draft04", "level = 0")), ProblemType.NumberTooSmall, 6, "level");
        oneError(validate(v, doc(t, "Draft04", "named { size = 2 }")), ProblemType.ObjectMissingRequiredProperty, 6, "name");
        oneError(validate(v, doc(t, "Draft04", "named { name = x, size = big }")), ProblemType.ValueWrongType, 6, "size");

        assertFalse(validate(v, doc(t, "Draft06", "ratio = 9.5", "fixed = x", "tags = [ b, a ]", "none = null")).hasErrors());
        oneError(validate(v, doc(t, "Draft06", "none = 5")), ProblemType.EnumInvalid, 6, "none");
        oneError(validate(v, doc(t, "Draft06", "ratio = 10")), ProblemType.NumberTooBig, 6, "less than 10");
        oneError(validate(v, doc(t, "Draft06", "fixed = y")), ProblemType.EnumInvalid, 6, "fixed");
        // Only the first error's type is checked, since a failed contains check may report more
        // than one problem.
        ValidationResult r = validate(v, doc(t, "Draft06", "tags = [ b ]"));
        assertEquals(ProblemType.ArrayContainsInvalid, r.getError(0).getType(), r.getProblemsAsString());

        assertFalse(validate(v, doc(t, "Draft07", "kind = tcp", "port = 1")).hasErrors());
        oneError(validate(v, doc(t, "Draft07", "kind = file")), ProblemType.ObjectMissingRequiredProperty, 5, "path");
        oneError(validate(v, doc(t, "Draft07", "kind = tcp", "port = 1", "size = 5")), ProblemType.NumberTooSmall, 8, "size");
    }

    @Test
    void referencesAcrossSchemasAndCycles() {
        // The 65535 bound on adminPort is enforced through a reference from Engine's schema into
        // another schema.
        oneError(engine("name = abc", "adminPort = 70000"), ProblemType.NumberTooBig, 7, "65535");
        // The Cycle schema's references loop; the validator reports an error mentioning the cycle
        // instead of recursing forever.
        ValidationResult r = validate(new Validator(), doc("com.example.node", "Cycle", "a = 1"));
        assertTrue(r.hasErrors());
        assertTrue(r.getErrorsAsString().contains("cycle"), r.getErrorsAsString());
    }

    @Test
    void problemListFormatting() {
        // One input yields two collected errors: name is missing and port 80 is too small.
        ValidationResult r = engine("port = 80");
        assertEquals(2, r.getErrorCount());
        assertEquals(2, r.getFormattedErrors().size());
        ValidationProblemList.ConfigValidationException e = r.toException();
        // The message starts with the count and document name, then includes each problem's text.
        assertTrue(e.getMessage().startsWith("2 problem(s) in doc.conf: "), e.getMessage());
        assertTrue(e.getMessage().contains("missing required property name"), e.getMessage());
        assertTrue(e.getMessage().contains("greater than or equal to 1024"), e.getMessage());
        assertSame(r, e.getProblems());
        // toException needs at least one problem.
        assertThrows(IllegalArgumentException.class, () -> new ValidationProblemList().toException());
    }
}
