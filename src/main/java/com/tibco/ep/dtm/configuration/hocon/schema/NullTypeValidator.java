package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

/**
 * Validator for null type constructs for a particular schema property usage.
 * <p>
 * This validator implements the standard Validator interface for validating a schema with a "type" property of "null".
 * </p>
 * <p>
 * Thread safety: <b>NOT</b> thread safe.
 * </p>
 */
class NullTypeValidator extends NoTypeValidator {

	/**
	 * Constructor for acquiring a null type validator for a required schema.
	 * 
	 * @param schema schema containing a desired property.
	 * @param validator validator for recursively validating schemas and perform other validation services.
	 */
	NullTypeValidator(final Schema schema, final Validator validator) {
		super(schema, validator);
	}

	/**
	 * Null validation of HOCON configuration value to this validators' null-typed schema.
	 * 
	 * @param valueOwnerDesc description of value pre-fixing validations errors.
	 * @param configValue configuration value to validate must be the HOCON null value.
	 * @param problems all problems found during validation
	 */
	@SuppressWarnings("nls")
	@Override
	void validate(final String valueOwnerDesc, final ConfigValue configValue, final ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		TypeValidator.DEBUG_LOGGER.trace("validating \"{}\" at {} as null", valueOwnerDesc, configValue.origin().description());

		// The returned descriptor is not needed; any problem for a non-null value goes into the
		// list.
		ValueDescriptorFactory.asNull(valueOwnerDesc, configValue, this.getSchema(), problems);
		// After the null check, the no-type checks such as "enum", "anyOf" and "deprecated" still
		// apply to a null-typed schema.
		super.validate(valueOwnerDesc, configValue, problems);
	}
}
