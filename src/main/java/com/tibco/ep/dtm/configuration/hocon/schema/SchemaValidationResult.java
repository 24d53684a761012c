package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

/**
 * Class representing a list of validation problems when validating schemas.
 */
public class SchemaValidationResult extends ValidationProblemList {

    private final Schema schema;

    /**
     * Construct an instance of this class with an empty list of problems.
     * 
     * @param schema the schema being validated, must not be <code>null</code>
     */
    SchemaValidationResult(Schema schema) {
        this(schema, null);
    }

    /**
     * Construct an instance of this class.
     * 
     * @param schema the schema being validated - must not be <code>null</code>
     * @param problems a list of validation problems, can be <code>null</code> (when it will be treated as if it were an
     *            empty list)
     */
    SchemaValidationResult(Schema schema, ValidationProblemList problems) {
        // Java requires super to run first, so the null check on schema comes after it.
        super(problems);
        BasicUtils.assertNotNull("schema", schema);
        this.schema = schema;
    }

    /**
     * Get the {@link Schema} being validated
     * 
     * @return the {@link Schema}, will not be <code>null</code>
     */
    public Schema getSchema() {
        return schema;
    }

    @Override
    public ConfigValidationException toException() {
        // An empty result has nothing to report. Asking for an exception from it is treated as a
        // caller error.
        if (size() == 0) {
            throw new IllegalArgumentException(
                    SchemaMessageBundle.VALIDATION_PROBLEM_LIST_EMPTY);
        }
        // The header carries the problem count and the root schema reference. The individual
        // problems are appended after it.
        return new ConfigValidationException(
                MessageFormat.format(SchemaMessageBundle.SCHEMA_VALIDATION_RESULT_PROBLEM_HEADER,
                        Integer.valueOf(size()), schema.getRootSchemaReference())
                        + getProblemsAsString());
    }

}
