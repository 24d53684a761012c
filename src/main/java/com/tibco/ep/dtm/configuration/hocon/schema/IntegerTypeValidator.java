/*
 * Validates a value against an integer schema. Number values are read as a long and, when the
 * schema sets powerOfTwo to true, must be a positive power of two. The NumberTypeValidator checks
 * then run on the same value. Non-number values skip the long reading and go straight to the
 * inherited checks.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;

class IntegerTypeValidator extends NumberTypeValidator {

	IntegerTypeValidator(Schema schema, Validator validator) {
		super(schema, validator);		
	}

	void validate(String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		DEBUG_LOGGER.trace("validating \"{}\" at {} as integer", valueOwnerDesc, configValue.origin().description());
		
		ConfigValue propertyValue;
		
		if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
			ValueDescriptor<Long> numberDesc = ValueDescriptorFactory.asLong(valueOwnerDesc, configValue, getSchema(), problems);
			
			if (numberDesc != null && (propertyValue = getSchema().asConfigObject().get(Schema.Property.POWER_OF_TWO.toString())) != null) {
				ValueDescriptor<Boolean> schemaPowerOfTwoDesc;
				if ((schemaPowerOfTwoDesc = ValueDescriptorFactory.asBoolean(Schema.Property.POWER_OF_TWO.toString(), propertyValue)) != null) {
					// A positive n is a power of two exactly when n & (n - 1) is zero, because
					// clearing its lowest set bit leaves nothing. Example: 8 & 7 = 0 passes and 12
					// & 11 = 8 fails. Zero and negatives are rejected first, since 0 & -1 is also
					// 0.
					if (schemaPowerOfTwoDesc.getValue() && (numberDesc.getValue() <= 0 || (numberDesc.getValue() & (numberDesc.getValue() - 1)) != 0)) {
						problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.IntegerNotPowerOfTwo, new ValidatorOrigin(configValue.origin()),
												createErrorMessage(numberDesc, ProblemType.IntegerNotPowerOfTwo, 
														MessageFormat.format(SchemaMessageBundle.INTEGER_TYPE_VALIDATOR_INTEGER_NOT_POWER_OF_TWO,
																			 numberDesc.getValueOwnerDescription(),
																			 numberDesc.getDescription()))));
					}
				}
			}
		}
		
		super.validate(valueOwnerDesc, configValue, problems);
	}
}
