package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification.ApplicatorPropertyInfo;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification.ApplicatorSchemaCallback;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper code for processing applicators
 *
 */
public class ApplicatorHelpers {

	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(ApplicatorHelpers.class);

	/**
	 * Create a schema for the specified applicator property value, assuming that it
	 * is defined in schema format. Otherwise, we defer checking to
	 * {@link #createSchemaListForApplicatorPropertyValue(JSONSchemaSpecification, SchemaLoader, Schema, String)}
	 * or
	 * {@link #createSchemaAssocForApplicatorPropertyValue(JSONSchemaSpecification, SchemaLoader, Schema, String)}
	 * when validating the entries on the choice for the object.
	 *
	 * @param specification    the JSON schema specification
	 * @param schemaLoader     the schema loader
	 * @param schema           the schema
	 * @param applicatorPropName
	 *                         the name of the applicator property
	 * @return a schema corresponding to the applicator, or null if the applicator
	 *         is unknown or not defined in schema format
	 */
	public static Schema createSchemaForApplicatorPropertyValue(final JSONSchemaSpecification specification,
			final SchemaLoader schemaLoader, final Schema schema, final String applicatorPropName) {

		// Every argument must be non-null; these checks run before any lookup.
		BasicUtils.assertNotNull("specification", specification);
		BasicUtils.assertNotNull("schemaLoader", schemaLoader);
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("applicatorPropName", applicatorPropName);

		// A one-element array lets the anonymous callback assign the result, since a captured
		// local must be effectively final.
		final Schema[] result = new Schema[1];

		// An applicator name missing from the specification is not an error. The method returns
		// null here, and the other two methods return an empty collection.
		ApplicatorPropertyInfo info = specification.getApplicatorPropertyInfo().get(applicatorPropName);

		if (info == null) {
			// we only handle applicators in the specification - so if we don't know about this
			// one, we give up.
			return result[0];
		}

		// Only processSchema is overridden here, so the result stays null unless the processor
		// calls that method for this property.
		specification.processApplicatorProperty(schema.asConfigObject(), info, new ApplicatorSchemaCallback() {
			@Override
			public void processSchema(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo info) {
				// For a plain schema value, the property name is both the error description and
				// the single path element the loader follows.
				result[0] = loadSchema(schemaLoader, schema, schemaObjectDesc.getOrigin(), info.getPropName(),
						info.getPropName());
			}
		});

		return result[0];
	}

	/**
	 * Create schemas for the members of the specified applicator property value,
	 * assuming that it is defined as an associative array of schemas.
	 * <p>
	 * The corresponding {@link Schema} for each key is returned in the map
	 *
	 * @param specification      the JSON schema specification
	 * @param schemaLoader       the schema loader
	 * @param schema             the schema
	 * @param applicatorPropName the name of the applicator property
	 * @return a map from member key to its schema, empty if the applicator is
	 *         unknown
	 */
	public static Map<String, Schema> createSchemaAssocForApplicatorPropertyValue(
			final JSONSchemaSpecification specification, final SchemaLoader schemaLoader, final Schema schema,
			final String applicatorPropName) {

		BasicUtils.assertNotNull("specification", specification);
		BasicUtils.assertNotNull("schemaLoader", schemaLoader);
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("applicatorPropName", applicatorPropName);

		// LinkedHashMap keeps members in the order the callback delivers them. A repeated key
		// replaces the earlier schema.
		final Map<String, Schema> result = new LinkedHashMap<>();

		ApplicatorPropertyInfo info = specification.getApplicatorPropertyInfo().get(applicatorPropName);

		if (info == null) {
			// we only handle applicators in the specification - so if we don't know about this
			// one, we give up.
			return result;
		}

		specification.processApplicatorProperty(schema.asConfigObject(), info, new ApplicatorSchemaCallback() {
			@Override
			public void processSchemaAssocMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
					ApplicatorPropertyInfo info, String key) {
				// The key is passed as its own path element so the loader can traverse to it. For
				// example, propName "properties" and key "foo" give the description
				// "properties[foo]" and the elements ("properties", "foo").
				result.put(key, loadSchema(schemaLoader, schema, schemaObjectDesc.getOrigin(),
						String.format("%s[%s]", info.getPropName(), key), info.getPropName(), key));
			}
		});

		return result;
	}

	/**
	 * Create schemas for the members of the specified applicator property value,
	 * assuming that it is defined as a list of schemas.
	 * <p>
	 * The corresponding {@link Schema} for each index is returned in the list
	 *
	 * @param specification      the JSON schema specification
	 * @param schemaLoader       the schema loader
	 * @param schema             the schema
	 * @param applicatorPropName the name of the applicator property
	 * @return the schemas of the list members in order, empty if the applicator
	 *         is unknown
	 */
	public static List<Schema> createSchemaListForApplicatorPropertyValue(final JSONSchemaSpecification specification,
			final SchemaLoader schemaLoader, final Schema schema, final String applicatorPropName) {

		BasicUtils.assertNotNull("specification", specification);
		BasicUtils.assertNotNull("schemaLoader", schemaLoader);
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("applicatorPropName", applicatorPropName);

		final List<Schema> result = new ArrayList<>();

		ApplicatorPropertyInfo info = specification.getApplicatorPropertyInfo().get(applicatorPropName);

		if (info == null) {
			// we only handle applicators in the specification - so if we don't know about this
			// one, we give up.
			return result;
		}

		specification.processApplicatorProperty(schema.asConfigObject(), info, new ApplicatorSchemaCallback() {
			@Override
			public void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
					ApplicatorPropertyInfo info, int index) {
				// The index becomes a string path element. For example, "allOf" at index 2 gives
				// "allOf[2]" and the elements ("allOf", "2"). List position follows callback
				// order, not the index value.
				result.add(loadSchema(schemaLoader, schema, schemaObjectDesc.getOrigin(),
						String.format("%s[%d]", info.getPropName(), index), info.getPropName(),
						Integer.toString(index)));
			}
		});

		return result;
	}

	/**
	 * Helper method to load child schema with suitable logging and exception
	 * handling
	 *
	 * @param schemaLoader  the schema loader
	 * @param parentSchema  the parent schema
	 * @param childOrigin
	 *                      the origin of the target schema
	 * @param description
	 *                      description of child to include in an error message
	 * @param childElements
	 *                      the name of the child - for a non-trivial name use
	 *                      multiple elements so that the loader can traverse for
	 *                      the child
	 * @return schema for the child
	 */
	private static Schema loadSchema(SchemaLoader schemaLoader, Schema parentSchema, ValidatorOrigin childOrigin,
			String description, String... childElements) {
		Schema s = schemaLoader.findChild(parentSchema, childOrigin, description, childElements);
		// Callers never receive a null child. A lookup that finds nothing is logged at debug with
		// the path elements and then raised as an InternalErrorException.
		if (s == null) {
			DEBUG_LOGGER.debug("error finding schema that should be loaded: parent schema is {}, childElements are {}",
					parentSchema, childElements);
			throw new InternalErrorException(SchemaMessageBundle.APPLICATOR_HELPERS_INTERNAL_INVALID_SCHEMA);
		}
		return s;
	}

}
