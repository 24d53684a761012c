/*
 * Validates a value against a boolean schema. asBoolean is called with the problem list and its
 * result discarded, so whatever it records there is the only boolean-specific outcome. The
 * inherited type-independent checks then run.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

class BooleanTypeValidator extends NoTypeValidator {
	BooleanTypeValidator(Schema schema, Validator validator) {
		super(schema, validator);		
	}

	void validate(String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		DEBUG_LOGGER.trace("validating \"{}\" at {} as boolean", valueOwnerDesc, configValue.origin().description());
		ValueDescriptorFactory.asBoolean(valueOwnerDesc, configValue, getSchema(), problems);		
		super.validate(valueOwnerDesc, configValue, problems);
	}
}
