/*
 * Type validator for the null type. isValidInstance gives a silent yes or no, while validate
 * records problems for a value that is not null and then defers to the inherited TypeValidator
 * logic, which was given the base validator at construction.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

public class NullTypeValidatorDraft04 extends TypeValidator {

	NullTypeValidatorDraft04() {
		this(new BaseTypeValidatorDraft04());
	}

	protected NullTypeValidatorDraft04(BaseTypeValidatorDraft04 baseTypeValidator) {
		super(new TypeValidator[] { baseTypeValidator });
		// Runs after super() because Java requires the super call first, so the argument is
		// already in the array when checked.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

	@Override
	public boolean isValidInstance(ConfigValue configValue) {
		BasicUtils.assertNotNull("configValue", configValue);
		// With no owner description and no problem list, only whether a descriptor comes back
		// matters.
		return (ValueDescriptorFactory.asNull(null, configValue) != null);
	}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
			ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		getLogger().trace("validating \"{}\" at {} as null", valueOwnerDesc, configValue.origin().description());
		// The descriptor is discarded; the call is made for the problems it records.
		ValueDescriptorFactory.asNull(valueOwnerDesc, configValue, problems);
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}
}
