package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A SchemaNavigator is a SchemaConsumer that itself keeps a root schema and can (using that root schema) look up
 * sub-schemas by path. The "path" here is a JSONPointer which for most use cases will correspond closely to the
 * corresponding HOCON path: the path should be <code>"configuration"</code> followed by the type name followed by
 * a path (within the type) to identify the property of interest.  For example, the path for a value at
 * <code>foo.bar.baz</code> within an instance named <code>sample</code> of entity type <code>aeron</code> is
 * <code>configuration/aeron/foo/bar/baz</code>, where the corresponding HOCON path would be
 * <code>configuration.aeron.foo.bar.baz</code>.
 *
 */
public class SchemaNavigator extends SchemaConsumer {

	// pattern used to extract string value when doing cursor position based schema lookup
	private static final Pattern QUOTED_TYPE_PATTERN;

	static {
		// InternalErrorException is unchecked here, and throwing it from a static initializer
		// makes this class fail to initialize, so every later use of SchemaNavigator fails too.
		try {
			// Strips one pair of double quotes plus surrounding whitespace: `  "aeron" ` gives
			// `aeron`. `.+` is greedy, so `"a"b"` gives `a"b`. The empty `""` does not match and
			// is kept as is, and unquoted text is also left unchanged.
			QUOTED_TYPE_PATTERN = Pattern.compile("\\s*\"(.+)\"\\s*");
		} catch(PatternSyntaxException e) {
			// shouldn't happen, programming error
			throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, e);
		}
	}

	/**
	 * Stays null when no type property is found, when no config class name can be derived, or when
	 * the schema load fails. Callers of getRootSchema must handle null.
	 */
	private Schema rootSchema;
	private String configClassName;
	private String configType;

	/**
	 * @param hoconText The HOCON text for which the schema needs to be retrieved
	 * @param cursor Position of the cursor in the text (from 0 to N, where N is the number of characters),
	 *                  used to identify the type name for the configuration object instance in which the cursor
	 *                  is located (typically, the value of a type property present in the object)
	 */
	public SchemaNavigator(String hoconText, int cursor) {
		super();
		BasicUtils.assertNotNull("hoconText", hoconText);
		setRootSchema(hoconText, cursor);
	}

	/**
	 * @param hoconText The HOCON text for which the schema needs to be retrieved
	 * @param cursor Position of the cursor in the text (from 0 to N, where N is the number of characters),
	 *                  used to identify the type name for the configuration object instance in which the cursor
	 *                  is located (typically, the value of a type property present in the object)
	 * @param classLoader classloader to be used for loading schema resources
	 */
	public SchemaNavigator(String hoconText, int cursor, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("hoconText", hoconText);
		setRootSchema(hoconText, cursor);
	}

	/**
	 * @param configType the name of the entity type for the entity
	 * @param configClassName name of the configuration class to be used to retrieve the schema
	 */
	public SchemaNavigator(String configType, String configClassName) {
		super();
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		setRootSchema(configType, configClassName);
	}

	/**
	 *
	 * @param configType the name of the entity type for the entity
	 * @param configClassName name of the configuration class to be used to retrieve the schema
	 * @param classLoader classloader to be used to load classes and resources
	 */
	public SchemaNavigator(String configType, String configClassName, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		setRootSchema(configType, configClassName);
	}

	/**
	 * Create a SchemaNavigator via "umbrella" schema.  This is typically used for schemas that express the
	 * overall structure of some HOCON document that might well contain multiple entities.
	 * <p>
	 * While the specified umbrella schema is generally of type Object, this does not mean that
	 * the root schema extracted for this schema navigator will always be of type Object.
	 *
	 * @param schemaName the schema reference for the umbrella schema
	 * @param validator the document validator
	 * @param configClassName name of the configuration class for which the subschema is desired
	 * @throws ValidationException when validation errors are detected
	 */
	public SchemaNavigator(SchemaReference schemaName, Validator validator, String configClassName) throws ValidationException {
		super(validator.getSchemaLoader());
		BasicUtils.assertNotNull("schemaName", schemaName);
		// validate document against umbrella schema
		ValidationResult validRes = validator.validate(schemaName);
		if (validRes.hasErrors()) {
			throw validRes.toException();
		}
		SchemaLoadResult loadRes = validator.getSchemaLoader().load(schemaName, validRes.getDocument().root());
		if (loadRes.hasErrors()) {
			throw loadRes.toException();
		}
		// set umbrella schema as root schema, for later retrieval of sub-schemas
		this.rootSchema = loadRes.getSchema();
		// Stored without a null check. A null name makes normalizePath strip only the leading
		// "configuration". configType is never set by this constructor.
		this.configClassName = configClassName;
	}

	/**
	 * Create a SchemaNavigator around the specified schema.
	 *
	 * @param rootSchema schema to be used as root schema
	 * @param schemaLoader schema loader (used to load "foreign" schemas referenced from the root schema)
	 */
	public SchemaNavigator(Schema rootSchema, SchemaLoader schemaLoader) {
		super(schemaLoader);
		BasicUtils.assertNotNull("rootSchema", rootSchema);
		this.rootSchema = rootSchema;
		// With no config class name, normalizePath only removes a leading "configuration" element.
		this.configType = null;
		this.configClassName = null;
	}

	private void setRootSchema(String configurationText, int cursorPos) {
		PathGenerator pg = new PathGenerator(configurationText);
		String configType = pg.getTypePropertyValue();
		if (configType != null) {
			// type name is (potentially) quoted - remove quotes if they exist
			Matcher m = QUOTED_TYPE_PATTERN.matcher(configType);
			// Quotes are removed before the type is used to look up the schema, so `"aeron"` and
			// `aeron` select the same schema.
			if (m.matches()) {
				configType = configType.substring(m.start(1), m.end(1));
			}
			// now split path into (potential) config entity class and property path
			String configClassName = null;
			// getPathAtOffset or splitPath may throw ConfigException on half-typed text. The class
			// name then stays null, but the type is still recorded.
			try {
				String path = pg.getPathAtOffset(cursorPos);
				// Turns index brackets into path elements so splitPath can parse them:
				// `configuration.aeron[2].x` becomes `configuration.aeron.2.x`.
				String sanitizedPath = path.replace("[", ".").replace("]", "");
				List<String> pathElts = ConfigUtil.splitPath(sanitizedPath);
				// Needs at least two elements. `configuration.codecContext.aeronConnection` yields
				// `codecContext`, while a bare `configuration` yields no class name.
				if (pathElts.size() >= 2 && pathElts.get(0).equals("configuration")) {
					configClassName = pathElts.get(1);
				}
			} catch(ConfigException ce) {
				/* OK here: we failed to parse document up to offset because document is malformed or incomplete */
			}

			setRootSchema(configType, configClassName);
		}
	}

	private void setRootSchema(String configType, String configClassName) {
		// Without a class name no schema is loaded, and only configType is set.
		if (configClassName != null) {
			// build value descriptor for the config class name
			ValueDescriptor<String> classNameDesc = ValueDescriptorFactory.asString(null, configClassName, new ValidatorOrigin(SchemaMessageBundle.SCHEMA_LOADER_ENVIRONMENT));
			ValueDescriptor<SchemaReference> schemaLocDesc = getSchemaDesc(configType, classNameDesc);
			SchemaLoadResult schemaResult = getSchemaLoader().load(schemaLocDesc);
			// Both fields are assigned only on a clean load. On a failed load, configClassName and
			// rootSchema keep their earlier values, which are null for the constructors that call
			// this.
			if (schemaResult != null && !schemaResult.hasErrors()) {
				this.configClassName = configClassName;
				this.rootSchema = schemaResult.getSchema();
			}
		}
		this.configType = configType;
	}

	/**
	 * @return the "current" root schema (derived from type & config class information specified at SchemaNavigator
	 *         initialization).  Will be null if the navigator was not able to determine the root schema (for example,
	 *         if either the type was not specified or the config class name was not specified or if an actual root schema
	 *         could not be loaded for the current type/path combination).
	 */
	public Schema getRootSchema() {
		return rootSchema;
	}

	public String getConfigType() {
		return this.configType;
	}

	public String getConfigClassName() {
		return this.configClassName;
	}

	/**
	 * Obtain the JSON schema corresponding to the specified path, if any.
	 *
	 * @param path JSON pointer-like path to be used to extract the schema, e.g. <code>foo.bar.baz</code>
	 *
	 * @return the Schema for the path, or null if the schema cannot be extracted (for example, because the path is
	 *         invalid or because no root schema has been inferred
	 */
	public Schema getSchemaForPath(String path) {
		BasicUtils.assertNotNull("path", path);

		// With no root schema the path is not normalized at all, and null is returned.
		return rootSchema == null ? null : getSchemaForPath(rootSchema, normalizePath(path));
	}

	/*
	 * This method "normalizes" a given extension HOCON path to turn it into something that the JSON schema can
	 * handle.  This is the case if and only if the path points to some element in the schema that corresponds to
	 * the HOCON path elements; otherwise, an invalid path will be returned, and consequently a null schema.
	 *
	 * The code below handles several cases:
	 *   1. if the path starts with "configuration", then this element can be ignored when matching schema elements
	 *   2. if the path starts with a component that corresponds to the class name of the configuration type of
	 *      interest (e.g. "codecContext" in "configuration.codecContext.aeronConnection", name element needs to be
	 *      ignored
	 *
	 * Taking the two examples above, the following is NOT a valid path to use against the schema rooted at the
	 * schema for the <code>codecContext</code> type: <code>codecContext.aeronConnection</code>, because this element
	 * will NOT match <code>codecContext</code>'s HOCON tree structure (in other words, the path is expected to be
	 * relative to the <code>configuration</code> element in the tree (<code>/codecContext</code> in the corresponding
	 * JSONpointer-style path).
	 */

	private NavigatorPath normalizePath(String path) {
		NavigatorPath np = new NavigatorPath(path);
		// With configClassName "codecContext": `configuration.codecContext.aeronConnection`
		// becomes `aeronConnection`, while `configuration.other.x` is returned whole,
		// "configuration" included. With no class name,
		// `configuration.codecContext.aeronConnection` becomes `codecContext.aeronConnection`.
		if ("configuration".equals(np.firstPathElement())) {
			if ( configClassName == null) {
				/* remove "configuration" */
				return np.restOfPath();
			}
			else {
				/* examine config class name; remove "configuration" and config class name if present, otherwise
				 * leave path as it is
				 */
				NavigatorPath rest = np.restOfPath();
				// restOfPath can yield null, which is checked here. In that case the unmodified
				// path is returned.
				if (rest != null) {
					if (configClassName.equals(rest.firstPathElement())) {
						return rest.restOfPath();
					}
				}
			}
		}
		return np;
	}

	public Schema getSchemaForPath(Schema schema, NavigatorPath path) {
		// A null path, for example from normalizePath, returns null before anything is pushed onto
		// the dynamic scope.
		if (path == null) {
			return null;
		}
		// The specification is chosen per schema from its meta-schema ID, so a schema is navigated
		// under the rules of the spec it declares.
		JSONSchemaSpecification specification = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
		// The schema stays on the dynamic scope for the whole navigation and is popped afterwards.
		// Each push must be matched by one pop so that callers see the scope unchanged.
		getDynamicScope().push(schema);
		Schema res = specification.navigateAgainstType(schema, this, path);
		getDynamicScope().pop();
		return res;
	}
}
