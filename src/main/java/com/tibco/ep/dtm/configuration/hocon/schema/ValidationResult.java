package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigOrigin;

import java.text.MessageFormat;

/**
 * Represents the result of validating a Config document.
 */
public class ValidationResult extends ValidationProblemList {
    private final Config document;

    /**
     * Construct a ValidationResult that has an empty list of problems.
     *
     * @param document
     *            The document that was validated.
     * @throws IllegalArgumentException
     *             if document is null.
     */
    ValidationResult(Config document) {
        // A null problem list passes through to the superclass, which starts an empty list.
        this(document, null);
    }

    /**
     * Construct a ValidationResult with the given problems.
     *
     * @param document
     *            The document that was validated.
     * @param problems
     *            The validation problems.
     * @throws IllegalArgumentException
     *             if document is null.
     */
    ValidationResult(Config document, ValidationProblemList problems) {
        // The superclass constructor must run first. The problems are copied before the null check
        // on document can throw.
        super(problems);
        BasicUtils.assertNotNull("document", document);
        this.document = document;
    }

    /**
     * Returns the document that was validated.
     */
    public Config getDocument() {
        return document;
    }

    /**
     * Return a ConfigValidationException that contains this ValidationResult.
     * @throws IllegalArgumentException
     *             If this list is empty.
     */
    @Override
    public ConfigValidationException toException() {
        // Overridden so the message names the validated document. getProblems() on the returned
        // exception yields this ValidationResult.
        if (size() == 0) {
            throw new IllegalArgumentException(SchemaMessageBundle.VALIDATION_PROBLEM_LIST_EMPTY);
        }
        ConfigOrigin origin = document.origin();
        // Removes every ": " followed by digits from the description. For example, "app.conf: 12"
        // becomes "app.conf".
        String sanitizedOriginDescription = origin.description().replaceAll(": [0-9]+", "");
        // The header takes the count and the cleaned origin description, followed by the
        // comma-separated problems.
        return new ConfigValidationException(MessageFormat.format(SchemaMessageBundle.VALIDATION_RESULT_HEADER, size(), sanitizedOriginDescription) + getProblemsAsString());
    }
}
