/*
 * Type validator for numbers, where a value passes when ValueDescriptorFactory can read it as a
 * BigDecimal. validate records conversion problems under the owner description and then defers to
 * the inherited TypeValidator logic, which was given the common number validator at construction.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

public class NumberTypeValidatorDraft04 extends TypeValidator {
	
	NumberTypeValidatorDraft04() {
		this(new CommonNumberTypeValidatorDraft04());
	}
	
	protected NumberTypeValidatorDraft04(CommonNumberTypeValidatorDraft04 commonNumberTypeValidator) {
		super(new TypeValidator[] {commonNumberTypeValidator});
		// Runs after super() because Java requires the super call first.
		BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
	}
	
	@Override
	public boolean isValidInstance(ConfigValue configValue) {
		
		BasicUtils.assertNotNull("configValue", configValue);
		
		// A throwaway list, so the check records nothing; only errors fail the value, and warnings
		// are ignored.
		ValidationProblemList problems = new ValidationProblemList();
		
		ValueDescriptorFactory.asBigDecimal(null, configValue, problems);

		return (problems.getErrorCount() == 0);
	}
	
	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		
        getLogger().trace("validating \"{}\" at {} as number", valueOwnerDesc, configValue.origin().description());

		// The converted value is discarded; the call is made for the problems it adds.
		ValueDescriptorFactory.asBigDecimal(valueOwnerDesc, configValue, problems);
		
        super.validate(schema, validator, valueOwnerDesc, configValue, problems);
    }
}
