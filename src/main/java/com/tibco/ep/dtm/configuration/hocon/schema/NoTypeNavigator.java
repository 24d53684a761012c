package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;

/**
 * No-type navigator for schema location path.
 * <p>
 * The no type navigator takes care of all the schema locator navigation processing before type processing.
 * Navigation of no-type schema locator paths do not depend on any HOCON configuration.
 * </P>
 * <p>
 * Thread safety: <b>NOT</b> thread safe.
 * </p>
 */
class NoTypeNavigator extends TypeNavigator {

	/**
	 * Constructor for no-type navigator.
	 * Initialise instance with supplied schema and navigator that will be used to recursively navigate schemas.
	 * 
	 * @param schema schema definition for navigation purposes.
	 * @param navigator navigator that will be used to recursively navigate schemas.
	 */
	NoTypeNavigator(final Schema schema, final SchemaNavigator navigator) {
		super(schema, navigator);
	}

	/**
	 * Returns winning schema after locator path is processed for a path location.
	 * 
	 * @param path path to process when navigating schema, null returns null
	 * @return schema located by path, could be null
	 */
	@Override
	Schema getSchemaForPath(final NavigatorPath path) {
		if (path == null) {
			return null;
		}
		// A private problem list: its problems only decide whether the merged schema is used and
		// are otherwise discarded.
		ValidationProblemList problems = new ValidationProblemList();
		Schema mergedSchema = new MergePropertyHandler(getNavigator().getSchemaLoader()).handleProperty(this.getSchema(), problems);	// Check for a "merge" property to analyse.
		// "merge" takes priority over the combinators. If merging reports errors, navigation falls
		// through to "anyOf", "allOf" and "oneOf".
		if ((mergedSchema != null) && (! problems.hasErrors())) {			// Ignore missing merged schemas or if there are validation errors.
			NoTypeNavigator.DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", new Object[] {this.getSchema(), path, mergedSchema, path});
			return this.getNavigator().getSchemaForPath(mergedSchema, path);
		}

		// Only the first non-empty combinator in the order "anyOf", "allOf", "oneOf" is consulted.
		List<Schema> anyOfSchemas = new AnyOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "anyOf" property to analyse.
		if (anyOfSchemas.size() > 0) {
			// A non-empty combinator whose sub-schemas all fail returns null, not this schema.
			return getSchemaForPath(anyOfSchemas, path);
		}

		List<Schema> allOfSchemas = new AllOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "allOf" property to analyse.
		if (allOfSchemas.size() > 0) {
			return getSchemaForPath(allOfSchemas, path);
		}

		List<Schema> oneOfSchemas = new OneOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "oneOf" property to analyse.
		if (oneOfSchemas.size() > 0) {
			return getSchemaForPath(oneOfSchemas, path);
		}
 
		// With no "merge" or combinator, this schema is the result.
		return this.getSchema();
	}

	/**
	 * Get schema matching path from supplied list of possible schemas.
	 * 
	 * @param schemas list of potentially quilifying schemas.
	 * @param path path to match.
	 * @return winning schema for supplied path else null.
	 */
	@SuppressWarnings("nls")
	private Schema getSchemaForPath(final List<Schema> schemas, final NavigatorPath path) {
		// First match in list order wins, for "allOf" and "oneOf" alike.
		for (Schema schema : schemas) {
			NoTypeNavigator.DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
				new Object[] {this.getSchema(), path, schema, path});
			Schema result = this.getNavigator().getSchemaForPath(schema, path);
			if (result != null) {
				return result;		// Found qualifying schema so use it.
			}
		}
		NoTypeNavigator.DEBUG_LOGGER.trace("navigating {} with \"{}\", no appropriate sub-schemas found, returning null", this.getSchema(), path);
		return null;
	}
}
