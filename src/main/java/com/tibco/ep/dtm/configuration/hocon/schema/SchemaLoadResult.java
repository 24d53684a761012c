package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

/**
 * Identifies the result of loading a schema. Identifies the schema
 * and any problems that occurred during the load.
 */
class SchemaLoadResult
    extends ValidationProblemList
{
    /**
     * The schema being loaded.
     */
    private final Schema schema;

    /**
     * Constructor for a load result with no preexisting problems.
     * 
     * @param schema the schema being loaded
     */
    SchemaLoadResult(Schema schema)
    {
        // Passes null to mean there are no preexisting problems.
        this(schema, null);
    }

    /**
     * Constructor for a load result with preexisting problems.
     * 
     * @param schema the schema being loaded
     * @param problems the list of preexisting problems
     */
    SchemaLoadResult(Schema schema, ValidationProblemList problems)
    {
        super(problems);
        // PRECONDITIONS
        BasicUtils.assertNotNull("schema", schema); //$NON-NLS-1$

        this.schema = schema;
    }

    /**
     * Gets the schema being loaded.
     * @return the schema being loaded
     */
    public Schema getSchema()
    {
        return this.schema;
    }

    /**
     * Generate a ConfigValidationException object
     * incorporating each validation problem into the detail text.
     * <p>
     * <b>Note:</b> The message header includes the schema ID.
     * </p>
     * @return a ConfigValidationException object holding all the problems
     * @throws IllegalArgumentException if the
     *             list is empty
     */
    @Override
    public ConfigValidationException toException()
    {
        // An empty list cannot become an exception; callers must check the size first or get an
        // IllegalArgumentException.
        if (this.size() == 0)
        {
            throw new IllegalArgumentException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_EMPTY);
        }
        // The header holds the problem count and the schema ID, and each problem's text follows.
        // For example, 3 problems give a header built from 3 and the ID.
        return new ConfigValidationException(MessageFormat.format(
            SchemaMessageBundle.SCHEMA_VALIDATION_RESULT_PROBLEM_HEADER,
            this.size(),
            this.schema.getID()) + this.getProblemsAsString());
    }
}
