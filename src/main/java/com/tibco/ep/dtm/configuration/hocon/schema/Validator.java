package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A validator validates configuration documents to ensure they conform to one or more configuration schemas. A
 * validator uses {@link SchemaLoader} to load the correct schemas for the target configuration document.
 *
 * If the {@link #setRequireDefaultSchema(boolean)} flag is <code>true</code> then a missing schema for a class entry
 * referenced by the <code>"configuration"</code> block is reported as an error.
 *
 * @see #isRequireDefaultSchema()
 */
public class Validator extends SchemaConsumer
{
	/** Diagnostic log */
	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(Validator.class);

	/** Pattern to parse SubstitutingReader error message */
	private static Pattern SUBST_READER_ERROR_PATTERN;

	static {
		try { SUBST_READER_ERROR_PATTERN = Pattern.compile("(TIBCO-EP-DTM-[0-9]+: )?Error at .+:\\s*([0-9]+):\\s*(.+)"); }
		catch( PatternSyntaxException e ) { throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, e); }
	}

	/** Whether or not a schema is required for all class tags in a document */
	private boolean requireDefaultSchema;

	/** Whether or not "format" attribute type should be validated (default = true) */
	private boolean enableStringFormatValidation = true;


	/**
	 * Initialises a new validator instance with the default schema loader.
	 */
	public Validator()
	{
		super();
	}

	/**
	 * Initialises a new validator instance with the given class loader.
	 *
	 * @param classLoader The class loader to use for schema loading.
	 */
	public Validator(ClassLoader classLoader)
	{
		super(classLoader);
	}

	/**
	 * Initialises a new validator instance with the given schema loader.
	 *
	 * @param schemaLoader The configured schema loader.
	 */
	public Validator(SchemaLoader schemaLoader)
	{
		super(schemaLoader);
	}

	/**
	 * Define whether a schema is required for each <code>configuration</code> entry class.
	 *
	 * @param requireDefaultSchema Whether or not a missing class schema should be reported as an error.
	 *
	 * @return "this" validator instance for method chaining.
	 */
	public Validator setRequireDefaultSchema(boolean requireDefaultSchema)
	{
		this.requireDefaultSchema = requireDefaultSchema;
		return this;
	}

	/**
	  * Test if a schema is required for each <code>configuration</code> entry class.
	  *
	  * @return Whether or not a default schema is required for each <code>configuration</code> entry class.
	  */
	public boolean isRequireDefaultSchema()
	{
		return requireDefaultSchema;
	}

	/**
	 * Enable/disable the validation of <code>string</code>-typed value "format" attributes.
	 *
	 * @param enableStringFormatValidation Whether or not format validation should be enabled.
	 *
	 * @return "this" validator instance for method chaining.
	 */
	public Validator setEnableStringFormatValidation(boolean enableStringFormatValidation)
	{
		this.enableStringFormatValidation = enableStringFormatValidation;
		return this;
	}

	/**
	 * Test if the validator will validate <code>string</code>-typed values' "format" attribute.
	 *
	 * @return Whether or not format-string validation will be performed.
	 */
	public boolean isEnableStringFormatValidation()
	{
		return enableStringFormatValidation;
	}


	/**
	 * <p>
	 * Validates a raw (substitution string) HOCON document against a specific configuration schema.
	 *</p><p>
	 * The document is read through a {@link SubstitutingReader} using the given substitution variables.
	 * Includes are disabled.
	 *</p>
	 *
	 * @param reader The configuration document's source-code.
	 *
	 * @param sourceDesc A simple description of the configuration document's source.
	 *
	 * @param svars Definition of variable-substitutions.
	 *
	 * @param schemaReference A normalised reference to the schema that should be used to validate the document.
	 *
	 * @return Contains the original configuration document and any validation problems found with the document.
	 */
	public ValidationResult validate(Reader reader, String sourceDesc, Properties svars, SchemaReference schemaReference)
	{
		BasicUtils.assertNotNull("reader", reader);
		BasicUtils.assertNotNull("sourceDesc", sourceDesc);
		BasicUtils.assertNotNull("svars", svars);
		BasicUtils.assertNotNull("schemaReference", schemaReference);

		// Substitution errors come out as IOExceptions while the HOCON parser reads from this
		// reader, so they reach the IOException handler below rather than ConfigException.
		try(SubstitutingReader sr = new SubstitutingReader(reader, svars, sourceDesc)) {
			ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
																	new ConfigUtils.DisabledIncluder(sourceDesc, SchemaMessageBundle.VALIDATOR_CONFIG_DESC),
																	sourceDesc);
			Config c = ConfigUtils.parseReader(sr, cpo);
			// Uses the given schema only; the document's own "$schema" attribute and the envelope
			// schema are not consulted on this path.
			return validate(c, schemaReference);
		}
		catch( IOException e ) {
			return createValidationResultFromIOException(e, sourceDesc);
		}
		catch( ConfigException e ) {
			return createValidationResultFromConfigException(e, sourceDesc);
		}
	}

	/**
	 * <p>
	 * Validates a raw (substitution string) HOCON document against one or more configuration schema (validates
	 * the document against the envelope schema plus any configuration-class specific schema).
	 *</p><p>
	 * The document is read through a {@link SubstitutingReader} using the given substitution variables.
	 * Includes are disabled.
	 *</p>
	 *
	 * @param reader The configuration document's source-code.
	 *
	 * @param sourceDesc A simple description of the configuration document's source.
	 *
	 * @param svars Definition of variable-substitutions.
	 *
	 * @return Contains the original configuration document and any validation problems found with the document.
	 *
	 * @see #validate(Config)
	 */
	public ValidationResult validate(Reader reader, String sourceDesc, Properties svars)
	{
		BasicUtils.assertNotNull("reader", reader);
		BasicUtils.assertNotNull("sourceDesc", sourceDesc);
		BasicUtils.assertNotNull("svars", svars);

		try(SubstitutingReader sr = new SubstitutingReader(reader, svars, sourceDesc)) {
			ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
																	new ConfigUtils.DisabledIncluder(sourceDesc, SchemaMessageBundle.VALIDATOR_CONFIG_DESC),
																	sourceDesc);
			Config c = ConfigFactory.parseReader(sr, cpo);
			// Goes through validate(Config), so "$schema" or the envelope-plus-class-schema path
			// decides what the document is checked against.
			return validate(c);
		}
		catch( IOException e ) {
			return createValidationResultFromIOException(e, sourceDesc);
		}
		catch( ConfigException e ) {
			return createValidationResultFromConfigException(e, sourceDesc);
		}
	}

	/**
	 * Converts exceptions raised by a {@link SubstitutingReader#SubstitutingReader(Reader, Properties, String)}
	 * instance into corresponding {@link ValidationProblem}s.
	 *
	 * This method post-processes some "expected" errors to obtain more meaningful error messages.
	 */
	private ValidationResult createValidationResultFromIOException(IOException e, String sourceDesc)
	{
		String msg = e.getMessage();
		ValidatorOrigin origin;  // Line number and source indicated in the message
		String description;  // Error description and variable reference if indicated in the message

		// See if "expected" error for a variable defined in a different file
		Matcher m = SUBST_READER_ERROR_PATTERN.matcher(msg);
		// matches() requires the whole message to fit the pattern, and "." does not cross line
		// breaks. Any other message falls through and is reported verbatim without a line number.
		if( m.matches() ) {
			origin = new ValidatorOrigin(sourceDesc, Integer.parseInt(msg.substring(m.start(2), m.end(2))));
			// A missing group 1 reports start -1, so the prefix is dropped rather than read from
			// an invalid range. When present, it is kept in front of the description.
			description = (m.start(1) == -1 ? "" : msg.substring(m.start(1), m.end(1))) + msg.substring(m.start(3), m.end(3));
		}
		else {
			origin = new ValidatorOrigin(sourceDesc, -1);
			description = msg;
		}

		ValidationProblemList pl = new ValidationProblemList();
		pl.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.IOError, origin, description));

		// Nothing could be parsed, so the result carries an empty document alongside the single
		// error.
		return new ValidationResult(ConfigFactory.empty(), pl);
	}

	/**
	 * Convert an exception obtained when parsing a HOCON document into a validation result.
	 *
	 * This method post-processes some "expected" errors to obtain more meaningful error messages.
	 */
	private ValidationResult createValidationResultFromConfigException(ConfigException e, String sourceDesc)
	{
		String msg = e.getMessage();
		ValidatorOrigin origin;  // Line number and source as indicated in the message
		String description;  // Error description and (optionally) variable reference if so indicated

		// See if "expected" error for a variable defined in a different file
		Matcher m = SUBST_READER_ERROR_PATTERN.matcher(msg);
		// find() rather than matches(), because the HOCON library embeds the reader's message
		// inside its own text, typically after an origin prefix.
		if( m.find() ) {
			origin = new ValidatorOrigin(sourceDesc, Integer.parseInt(msg.substring(m.start(2), m.end(2))));
			description = (m.start(1) == -1 ? "" : msg.substring(m.start(1), m.end(1))) + msg.substring(m.start(3), m.end(3));
		}
		else {
			origin = new ValidatorOrigin(e.origin());
			// The message is expected to start with "<origin>: ", and the +2 skips the colon and
			// the space. For example, origin "a.conf: 3" and message "a.conf: 3: Expecting end"
			// give "Expecting end".
			String originDesc = e.origin().description();
			// Strip the "<origin>: " prefix from the message
			if( msg.startsWith(originDesc) ) description = msg.substring(originDesc.length() + 2);
			else description = msg;
		}

		ValidationProblemList pl = new ValidationProblemList();
		pl.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.HOCONSyntaxError, origin, description));

		return new ValidationResult(ConfigFactory.empty(), pl);
	}

	/**
	 * Loads the schema document at the given reference and validates it as a configuration document.
	 *
	 * @param ref The reference of the schema to load. If it cannot be found then a <code>SchemaNotFound</code>
	 * problem is recorded.
	 *
	 * @return Contains the loaded document and any validation problems found with the document.
	 */
	public ValidationResult validate(SchemaReference ref)
	{
		BasicUtils.assertNotNull("ref", ref);

		try {
			// A null return means the schema was not found. Parse failures of the schema text
			// surface as ConfigException and are reported below under the external-schema
			// description.
			ConfigObject schemaConfigObject = getSchemaLoader().findAndParseSchema(ref);
			if( schemaConfigObject == null ) {
				// Schema not found
				ValidationResult result = new ValidationResult(ConfigFactory.empty());

				// The reference string itself is the location; -1 marks that no line number is
				// known.
				ValueDescriptor<SchemaReference> schemaLocDesc = ValueDescriptorFactory.asSchemaReference(null, ref, new ValidatorOrigin(ref.toString(), -1));
				result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
				                                 ValidationProblem.ProblemType.SchemaNotFound,
												 schemaLocDesc.getOrigin(),
												 MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_NOT_FOUND,
												                      schemaLocDesc.getValueOwnerDescription(),
																	  schemaLocDesc.getValue()
				                                 )
				));

				return result;
			}
			// The schema is treated as an ordinary configuration document, so its own "$schema"
			// (or the envelope schema) decides what it is checked against.
			return validate(schemaConfigObject.toConfig());
		}
		catch( ConfigException e ) {
			return createValidationResultFromConfigException(e, SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC);
		}
	}


	/**
	 * Validates a configuration document against one or more configuration schema.
	 *
	 * If the document declares a <code>"$schema"</code> attribute then it is validated against that schema only.
	 * Otherwise it is validated against the envelope schema and, if that succeeds, each class entry of its
	 * <code>"configuration"</code> block is validated against its class schema.
	 *
	 * @param document The configuration document to validate, which must be a complete document.
	 *
	 * @return Contains the original configuration document and any validation problems found with the document.
	 *
	 * @see #isRequireDefaultSchema
	 */
	public ValidationResult validate(Config document)
	{
		BasicUtils.assertNotNull("document", document);

		// root().get looks up the literal top-level key without path parsing. An explicit HOCON
		// null counts as present, because only a missing key yields Java null here.
		ConfigValue schemaValue = document.root().get("$schema");
		if( schemaValue != null ) {
			// Validate document against cited schema
			ValidationResult result = new ValidationResult(document);
			ValueDescriptor<SchemaReference> schemaLocDesc = ValueDescriptorFactory.asSchemaReference("$schema", schemaValue, result);
			// asSchemaReference records a malformed "$schema" value into result; stop before
			// trying to load a schema from it.
			if( result.getErrorCount() > 0 ) return result;
			return validate(document, schemaLocDesc);
		}
		else {
			// Validate document against envelope schema
			ValidationResult envelopeResult = validate(document, SchemaReference.ENVELOPE_SCHEMA_REFERENCE);
			// Class schemas are only applied once the envelope passes. validateAgainstClassSchemas
			// reads "type" and "configuration" directly and relies on that check having succeeded.
			if( envelopeResult.hasErrors() ) return envelopeResult;

			// Validate document's configuration declarations against predefined schemas.
			return validateAgainstClassSchemas(document);
		}
	}

	/**
	 * Validate a document's configuration declarations against predefined schemas or a default schema.
	 */
	private ValidationResult validateAgainstClassSchemas(Config document)
	{
		// The document's "type" value is combined with each class name to locate that class's
		// schema.
		ValueDescriptor<String> pkgDesc = ValueDescriptorFactory.asString(null, document.getValue("type"), false);

		ValidationResult result = new ValidationResult(document);
		// An empty "configuration" block produces a result with no problems. All classes add their
		// problems to the one shared result.
		for( Map.Entry<String, ConfigValue> ent: document.getObject("configuration").entrySet() ) {
			String className = ent.getKey();

			ValueDescriptor<String> classNameDesc = ValueDescriptorFactory.asString(className, className, new ValidatorOrigin(ent.getValue().origin()));

			ValueDescriptor<SchemaReference> schemaLocDesc = getSchemaDesc(pkgDesc.getValue(), classNameDesc);

			SchemaLoadResult schemaResult = getSchemaLoader().load(schemaLocDesc);
			// A missing or unloadable class schema is an error only when requireDefaultSchema is
			// set; otherwise that class entry is not validated at all.
			if( schemaResult == null ) {
				// Schema load problem, or package schema not found
				if( requireDefaultSchema ) {
					result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
																	ValidationProblem.ProblemType.SchemaNotFound,
																	schemaLocDesc.getOrigin(),
																	MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_AND_UMBRELLA_NOT_FOUND,
																						 schemaLocDesc.getValue()
																	)));
				}
			}
			else if( schemaResult.hasErrors() ) {
				// Schema has errors
				addSchemaValidationErrors(result, schemaLocDesc, schemaResult);
			}
			else {
				// Validate the document against the schema
				validate(null, ent.getValue(), schemaResult.getSchema(), result);
			}
		}

		return result;
	}

	/**
	 * Add HOCON document problems to result.
	 */
	private void addSchemaValidationErrors(ValidationResult result, ValueDescriptor<SchemaReference> schemaLocDesc, ValidationProblemList schemaErrors)
	{
		// A header problem names the broken schema first, then the schema's own problems follow
		// it.
		result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
														ValidationProblem.ProblemType.SchemaInvalid,
														schemaLocDesc.getOrigin(),
														MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_HAS_ERRORS,
																			 schemaLocDesc.getValueOwnerDescription(),
																			 schemaLocDesc.getValue()
														)));
		result.addAll(schemaErrors);
	}

	/**
	 * Validates a configuration document against an explicitly given configuration schema.
	 *
	 * @param document The configuration document to validate, which must be a complete document.
	 *
	 * @param schemaReference A normalised reference to the schema that should be used to validate the document.
	 *
	 * @return Contains the original configuration document and any validation problems found with the document.
	 *
	 * @see #validate(Config)
	 */
	public ValidationResult validate(Config document, SchemaReference schemaReference)
	{
		BasicUtils.assertNotNull("document", document);
		BasicUtils.assertNotNull("schemaReference", schemaReference);

		// There is no document position for an externally supplied reference, so the origin has a
		// fixed description and no line number.
		return validate(document, ValueDescriptorFactory.asSchemaReference(null, schemaReference, new ValidatorOrigin(SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1)));
	}


	/**
	 * Validates a configuration document against a schema that can be found via the schema loader.
	 *
	 * @param document The configuration document to validate.
	 *
	 * @param schemaLocDesc The descriptor for the schema that the document must be validated against.
	 *
	 * @return Contains the start document and any validation problems found with the document.
	 */
	private ValidationResult validate(Config document, ValueDescriptor<SchemaReference> schemaLocDesc)
	{
		// Load schema
		ValidationResult result = new ValidationResult(document);
		SchemaLoadResult schemaResult = getSchemaLoader().load(schemaLocDesc);
		// Unlike the per-class path, a schema that cannot be found is always an error here,
		// whatever requireDefaultSchema says.
		if( schemaResult == null ) {
			// Load problem, or package schema not found
			result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
															ValidationProblem.ProblemType.SchemaNotFound,
															schemaLocDesc.getOrigin(),
															MessageFormat.format(SchemaMessageBundle.VALIDATOR_SCHEMA_NOT_FOUND,
																				 schemaLocDesc.getValueOwnerDescription(),
																				 schemaLocDesc.getValue()
															)));
		}
		else if( schemaResult.hasErrors() ) {
			// Load problems
			addSchemaValidationErrors(result, schemaLocDesc, schemaResult);
		}
		else {
			// Schema load OK, validate the document
			validate(null, document.root(), schemaResult.getSchema(), result);
		}

		return result;
	}


	/**
	 * Validates a HOCON object/type against a model.
	 *
	 * @param valueOwnerDesc The HOCON element (attribute) name for the value being validated (may be `null`).
	 *
	 * @param configValue The HOCON element to validate agaist the schema.
	 *
	 * @param schema The schema to validate the HOCON element (object) against.
	 *
	 * @param problems The validation problems are stored in this list.
	 */
	public void validate(String valueOwnerDesc, ConfigValue configValue, Schema schema, ValidationProblemList problems)
	{
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("problems", problems);

		DEBUG_LOGGER.trace("validating \"{}\" against {}", valueOwnerDesc, schema);

		// The schema stays on the dynamic scope while its type check runs, including nested
		// validate calls made through this validator. Push and pop must stay paired so the
		// caller's schema is on top again afterwards.
		getDynamicScope().push(schema);
		// The rules are chosen per schema from its meta-schema ID, so nested schemas may be
		// checked under different specifications.
		JSONSchemaSpecification specification = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
		specification.validateAgainstType(schema, this, valueOwnerDesc, configValue, problems);
		getDynamicScope().pop();
	}
}
