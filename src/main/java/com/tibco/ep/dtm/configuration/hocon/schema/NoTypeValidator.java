package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;

/**
 * Validator for no-type constructs for a particular schema property usage.
 * <p>
 * Schemas do not need a "type" property but can constraint the value in other ways besides by type.
 * This validator implements the standard Validator interface for validating no-type constructed schemas.
 * </p>
 * <p>
 * Thread safety: <b>NOT</b> thread safe.
 * </p>
 */
class NoTypeValidator extends TypeValidator {

	/**
	 * Constructor for acquiring a no-type validator for schema.
	 * 
	 * @param schema schema containing a desired property.
	 * @param validator validator for recursively validating schemas and perform other validation services.
	 */
	NoTypeValidator(final Schema schema, final Validator validator) {
		super(schema, validator);
	}

	/**
	 * No-type validation of HOCON configuration value to this validators' no-typed schema /schema property.
	 * Schemas without a "type" property, always has a HOCON value associated with it possibly NULL.
	 * 
	 * @param valueOwnerDesc description of value pre-fixing validations errors.
	 * @param configValue configuration value to validate.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	@Override
	void validate(final String valueOwnerDesc, final ConfigValue configValue, final ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		TypeValidator.DEBUG_LOGGER.trace("validating \"{}\" at {} as no-type", valueOwnerDesc, configValue.origin().description());

		ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory.asConfigValue(valueOwnerDesc, configValue);
		// Every check runs and problems accumulate; the order here sets the order in which
		// problems are reported.
		validateAnyOf(valueDesc, problems);
		validateAllOf(valueDesc, problems);
		validateEnum(valueDesc, problems);
		validateMerge(valueDesc, problems);
		validateNot(valueDesc, problems);
		validateOneOf(valueDesc, problems);
		validateDeprecated(valueDesc, problems);
	}

	/**
	 * Process schema "anyOf" property.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	private void validateAnyOf(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		// Failed alternatives write to a separate list so their errors are reported only when no
		// alternative matches.
		ValidationProblemList anyOfSchemaProblems = new ValidationProblemList();
		List<Schema> anyOfSchemas = new AnyOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "anyOf" property to analyse.
		if (!anyOfSchemas.isEmpty()) {
			for (Schema anyOfSchema : anyOfSchemas) {
				// The list is shared across alternatives, so a match is an alternative that adds
				// no errors; warnings do not count. With 2 errors after the first alternative, a
				// second that leaves the count at 2 matches.
				int currentErrorCount = anyOfSchemaProblems.getErrorCount();
				this.getValidator().validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(),
					anyOfSchema, anyOfSchemaProblems);
				if (currentErrorCount == anyOfSchemaProblems.getErrorCount()) {		// Quit as soon as a matching "anyOf" schema is found.
					return;
				}
			}		// Didn't match any "anyOf" schemas.
			problems.add(new ValidationProblem(
				ValidationProblem.SeverityLevel.Error,
				ValidationProblem.ProblemType.AnyOfOperatorInvalid,
				valueDesc.getOrigin(),
				createErrorMessage(valueDesc, ValidationProblem.ProblemType.AnyOfOperatorInvalid,
					MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID, valueDesc.getValueOwnerDescription()))));
			// The summary error comes first, followed by the errors from every alternative.
			problems.addAll(anyOfSchemaProblems);		// Add "anyOf" schema(s) problems to the list.
		}
	}

	/**
	 * Process schema "allOf" property.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	private void validateAllOf(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		List<Schema> allOfSchemas = new AllOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "allOf" property to analyse.
		for (Schema allOfSchema : allOfSchemas) {
			// Every "allOf" schema applies, and its problems go straight into the main list.
			this.getValidator().validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), allOfSchema, problems);
		}
	}

	/**
	 * Process schema "oneOf" property.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	private void validateOneOf(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		List<Schema> oneOfSchemas = new OneOfPropertyHandler().handleProperty(this.getSchema());	// Check for an "oneOf" property to analyse.
		// All "oneOf" schemas are tried with no early exit, because more than one match is itself
		// an error.
		int nMatches = 0;
		if (! oneOfSchemas.isEmpty()) {
			ValidationProblemList oneOfSchemaProblems = new ValidationProblemList();
			for (Schema oneOfSchema : oneOfSchemas) {
				int currentErrorCount = oneOfSchemaProblems.getErrorCount();
				this.getValidator().validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(),
					oneOfSchema, oneOfSchemaProblems);
				if (oneOfSchemaProblems.getErrorCount() == currentErrorCount) {
					nMatches++;		// No problems detected with this "oneOf" schema.
				}
			}
			// With too many matches, only the summary is reported; the per-schema problems are
			// dropped.
			if (nMatches > 1) {
				problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.OneOfOperatorInvalid,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.OneOfOperatorInvalid,
						MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY, valueDesc.getValueOwnerDescription(),
							oneOfSchemas.size(), nMatches))));
			} else if (nMatches == 0) {			// Didn't match any "oneOf" schemas.
				String msg = MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE, valueDesc.getValueOwnerDescription(), oneOfSchemas.size());
				problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.OneOfOperatorInvalid,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.OneOfOperatorInvalid, msg)));
				problems.addAll(oneOfSchemaProblems);		// Add "oneOf" schema(s) problems to the list.
			}
		}
	}

	/**
	 * Process schema "not" property.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	private void validateNot(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		Schema notSchema = new NotPropertyHandler().handleProperty(this.getSchema());	// Check for a "not" property to analyse.
		if (notSchema != null) {
			// The "not" schema's own problems are discarded; only whether it had errors matters,
			// and warnings do not count.
			ValidationProblemList thisSchemasProblems = new ValidationProblemList();
			this.getValidator().validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), notSchema, thisSchemasProblems);
			if (! thisSchemasProblems.hasErrors()) {		// Return error if this "not" schema matches.
				problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.NotOperatorInvalid,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.NotOperatorInvalid,
						MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID, valueDesc.getValueOwnerDescription()))));
			}
		}
	}

	/**
	 * Process schema "merge" property.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	private void validateMerge(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		// Unlike navigation, problems found while building the merged schema are reported to the
		// caller.
		Schema mergedSchema = new MergePropertyHandler(this.getValidator().getSchemaLoader()).handleProperty(this.getSchema(), problems);	// Check for a "merge" property to analyse.
		if (mergedSchema != null) {
			this.getValidator().validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), mergedSchema, problems);
		}
	}

	/**
	 * Check if a values matches the schema's enum values.
	 * 
	 * @param valueDesc value to check
	 * @param problems problems to log against
	 */
	@SuppressWarnings("nls")
	private void validateEnum(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		ConfigValue value;
		ValueDescriptor<List<ConfigValue>> enumValuesDesc;				// Validate against enum defined values.
		if (((value = this.getSchema().asConfigObject().get(Schema.Property.ENUM.toString())) != null) &&
			((enumValuesDesc = ValueDescriptorFactory.asConfigValueList(Schema.Property.ENUM.toString(), value)) != null)) {

			// The listing is only complete when no value matches, which is the only case it is
			// used in the message.
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			boolean matched = false;
			for (ConfigValue enumValue : enumValuesDesc.getValue()) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append('"');
				sb.append(enumValue.unwrapped());
				sb.append('"');
				// Unwrapped Java values are compared, so the type counts: an Integer 1 does not
				// equal a Double 1.0.
				if (enumValue.unwrapped().equals(valueDesc.getValue().unwrapped())) {
					matched = true;
					break;
				}
			}
			if (! matched) {
				problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.EnumInvalid,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.EnumInvalid,
						MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ENUM_INVALID, valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(), sb))));
			}
		}
	}

	/**
	 * Process "deprecated" property at schema level.
	 * 
	 * @param valueDesc reference class that stores supplied HOCON ConfigValue with various access methods.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	private void validateDeprecated(final ValueDescriptor<ConfigValue> valueDesc, final ValidationProblemList problems) {
		String deprecatedInfo;
		if ((deprecatedInfo = getDeprecatedIndicator(this.getSchema())) != null) {
			// Deprecation is reported as a warning, not an error.
			problems.add(new ValidationProblem(
				ValidationProblem.SeverityLevel.Warning,
				ValidationProblem.ProblemType.DeprecatedProperty,
				valueDesc.getOrigin(),
				createErrorMessage(valueDesc, ValidationProblem.ProblemType.DeprecatedProperty,
					MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY, valueDesc.getValueOwnerDescription(),
						deprecatedInfo))));
		}
	}

	/**
	 * If schema is deprecated then return local format deprecation string.
	 * Returns null if schema is not flagged as deprecated.
	 * 
	 * @param schema schema to check for deprecation
	 * @return null if not deprecated otherwise deprecation string
	 */
	@SuppressWarnings("nls")
	static String getDeprecatedIndicator(final Schema schema) {
		ConfigValue value;
		if ((value = schema.asConfigObject().get(Schema.Property.DEPRECATED.toString())) != null) {
			ValueDescriptor<Boolean> deprecatedBooleanDesc;
			// A true boolean gives the generic text; otherwise a value readable as a string
			// becomes the deprecation text.
			if (((deprecatedBooleanDesc = ValueDescriptorFactory.asBoolean(Schema.Property.DEPRECATED.toString(), value)) != null) &&
				(deprecatedBooleanDesc.getValue())) {
				return SchemaMessageBundle.NO_TYPE_VALIDATOR_NO_DEPRECATION_INFO_DESC;
			}
			ValueDescriptor<String> deprecatedStringDesc;
			if ((deprecatedStringDesc = ValueDescriptorFactory.asString(Schema.Property.DEPRECATED.toString(), value, false)) != null) {
				return deprecatedStringDesc.getValue();
			}
		}
		return null;
	}
}
