package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the schema specification factory that finds the
 * {@link JSONSchemaSpecification} instances registered through {@link ServiceLoader}
 * and looks them up by meta-schema identifier.
 *
 * @see JSONSchemaSpecification
 */
public class JSONSchemaSpecificationFactory
{
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(JSONSchemaSpecificationFactory.class);

    /**
     * Table of loaded specifications
     */
    private static Map<SchemaReference, JSONSchemaSpecification> specifications = new HashMap<>();

    static {
        // Populate the specification table by using the SPI mechanism to find all specifications.
        for (final JSONSchemaSpecification specification : ServiceLoader.load(JSONSchemaSpecification.class)) {
            putSpecification(specification);
        }
    }

    /**
     * Get all known {@link JSONSchemaSpecification} objects.
     *
     * @return set of all known schema specifications
     */
    static Set<JSONSchemaSpecification> getSpecifications() {
        // One specification is stored under each of its IDs. Collecting into a set removes the
        // repeats, using equality by primary ID.
        return specifications.values().stream().collect(Collectors.toSet());
    }

    /**
     * Get the entire specification table.
     *
     * @return the internal specification table
     */
    static Map<SchemaReference, JSONSchemaSpecification> getInternalSpecificationTable() {
        // Returns the live static map, not a copy, so changes made by a caller affect every later
        // lookup.
        return specifications;
    }

    /**
     * Get a {@code JSONSchemaSpecification} instance for a schema based on the schema's meta-schema's identifier
     * contained in the configuration value. Return {@code null} if not found, with an error
     * added to the {@code ValidationProblemList}.
     *
     * @param schemaConfigValue where to get schema ID
     * @param problems where to add any errors
     * @return the specification instance, or {@code null}
     */
    static JSONSchemaSpecification getSpecification(final ConfigValue schemaConfigValue,
                                                    final ValidationProblemList problems)
    {
        BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
        BasicUtils.assertNotNull("problems", problems);

        // Any error already in problems, even one added before this call, makes the method return
        // null.
        var metaSchemaID = ValueDescriptorFactory.asSchemaReference(null, schemaConfigValue, problems);
        if (problems.getErrorCount() > 0) {
            return null;
        }

        JSONSchemaSpecification specification;
        // The lookup uses the exact ID. Meta-schema translations are not consulted here.
        if ((specification = specifications.get(metaSchemaID.getValue())) == null) {
            problems.add(new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.SchemaNotFound,
                    metaSchemaID.getOrigin(),
                    MessageFormat.format(SchemaMessageBundle.UNKNOWN_SCHEMA_SPECIFICATION, metaSchemaID.getValue())));
            return null;
        } else {
            return specification;
        }
    }

    /**
     * Get a {@code JSONSchemaSpecification} instance for a schema based on an explicit meta-schema identifier.
     * Return {@code null} if not found.
     *
     * @param metaSchemaID use this to find the instance
     * @return the specification instance, or {@code null}
     */
    public static JSONSchemaSpecification getSpecification(final SchemaReference metaSchemaID)
    {
        BasicUtils.assertNotNull("metaSchemaID", metaSchemaID);

        return specifications.get(metaSchemaID);
    }

    /**
     * Add a schema version support implementation. Each implemented id gets added to the map.
     *
     * @param specification the implementation class
     */
    private static void putSpecification(final JSONSchemaSpecification specification) {
        for (final var id : specification.getMetaSchemaIDs()) {
            DEBUG_LOGGER.debug("added JSON schema specification {} to map", id);
            // A later specification that claims the same ID replaces the earlier one, so
            // ServiceLoader order decides which wins.
            specifications.put(id, specification);
        }
    }
}
