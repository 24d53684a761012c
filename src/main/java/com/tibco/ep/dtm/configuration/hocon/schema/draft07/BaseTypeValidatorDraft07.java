package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.BaseTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

/**
 * The base type validation class for JSON Schema draft 07.
 * 
 */
public class BaseTypeValidatorDraft07 extends BaseTypeValidatorDraft06 {
	/**
	 * Constructs a new type validator for JSON Schema Draft 07.
	 */
	protected BaseTypeValidatorDraft07() {
	}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		getLogger().trace("validating \"{}\" at {} as base type", valueOwnerDesc, configValue.origin().description());

		// Wraps the owner description and value once so that each branch below validates the same
		// pair.
		ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory.asConfigValue(valueOwnerDesc, configValue);

		// Apply the different keyword schemas defined in the "if", "then" and the "else"
		// statements of the schema.
		validateIfThenElse(schema, validator, valueDesc, problems);

		// Runs after the if/then/else step, so any problems from "then" or "else" come before the
		// draft 06 base-type problems in the list.
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}

	/**
	 * Applies the "if", "then" and "else" statements pairs within a schema.
	 * 
	 * @param schema    The schema.
	 * @param validator The validator.
	 * @param valueDesc The value descriptor.
	 * @param problems  The problems.
	 */
	private void validateIfThenElse(Schema schema, Validator validator, ValueDescriptor<ConfigValue> valueDesc, ValidationProblemList problems) {
		// The keywords are always looked up through the draft 07 applicator table, which is where
		// "if", "then" and "else" are registered.
		JSONSchemaSpecificationDraft07 specDraft07 = JSONSchemaSpecificationDraft07.INSTANCE;
		Schema ifSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(specDraft07, validator.getSchemaLoader(), schema, JSONSchemaSpecificationDraft07.PROP_IF);
		Schema thenSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(specDraft07, validator.getSchemaLoader(), schema, JSONSchemaSpecificationDraft07.PROP_THEN);
		Schema elseSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(specDraft07, validator.getSchemaLoader(), schema, JSONSchemaSpecificationDraft07.PROP_ELSE);

		// The validation only takes place if the "if" statement and a "then" or an "else"
		// statement are defined.
		if (ifSchema != null && (thenSchema != null || elseSchema != null)) {
			// A separate list keeps the "if" outcome out of the caller's problems. Only its error
			// count is used, to choose a branch.
			ValidationProblemList ifResult = new ValidationProblemList();
			validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), ifSchema, ifResult);
			// Only errors pick the branch. A missing branch validates nothing further here, and
			// the "if" errors are never reported.
			if (ifResult.getErrorCount() == 0) {
				// The "if" statement is not resulting in errors. Validate the "then"
				// statement if it exists.
				if (thenSchema != null) {
					validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), thenSchema, problems);
				}
			} else if (elseSchema != null) {
				// The "if" statement is resulting in errors. Validate the "else" statement if
				// it exists.
				validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), elseSchema, problems);
			}
		}

	}
}
