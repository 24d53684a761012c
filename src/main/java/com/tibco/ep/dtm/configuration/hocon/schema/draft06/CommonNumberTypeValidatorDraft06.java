/*
 * Checks a numeric configuration value against the draft-06 numeric forms of "exclusiveMaximum"
 * and "exclusiveMinimum", then hands the same value to the draft-04 number validator. The value
 * and each keyword are converted to BigDecimal, so limits compare exactly without floating-point
 * rounding, and a keyword whose value cannot be converted is skipped. Problems found here are
 * added to the shared list before any that the superclass adds.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.CommonNumberTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * Validator for JSON schema validation keywords that apply to all
 * Configuration property numerical values.
 * 
 * <p>
 * The following JSON schema keywords are validated by this class:<br>
 * <li>exclusiveMaximum
 * <li>exclusiveMinimum
 * <p>
 * Additionally, DRAFT-04 validations are always performed via a call to 
 * {@link CommonNumberTypeValidatorDraft04}.
 */
public class CommonNumberTypeValidatorDraft06 extends CommonNumberTypeValidatorDraft04 {

	/**
	 * Default wiring: a new draft-06 base validator is passed up to the draft-04 superclass.
	 */
	CommonNumberTypeValidatorDraft06() {
		this(new BaseTypeValidatorDraft06());
	}

	/**
	 * @param baseTypeValidator
	 */
	protected CommonNumberTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
		super(baseTypeValidator);
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		getLogger().trace("validating \"{}\" at {} as number", valueOwnerDesc, configValue.origin().description());
		// A null descriptor means the value could not be read as a number, so both exclusive
		// checks are skipped, but the superclass call below still runs.
		ValueDescriptor<BigDecimal> valueDesc = ValueDescriptorFactory.asBigDecimal(valueOwnerDesc, configValue);
		if (valueDesc != null) {
			ConfigValue cv;
			ValueDescriptor<BigDecimal> maxDesc;
			if ((cv = schema.asConfigObject().get("exclusiveMaximum")) != null && 
					(maxDesc = ValueDescriptorFactory.asBigDecimal("exclusiveMaximum", cv)) != null) {
				// The bound is exclusive, so equality fails too: with a limit of 10, both 10 and
				// 10.0 are rejected, because compareTo ignores scale, while 9.99 is accepted.
				if (valueDesc.getValue().compareTo(maxDesc.getValue()) >= 0) {
					problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.NumberTooBig, valueDesc.getOrigin(),
						JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(), 
							ValidationProblem.ProblemType.NumberTooBig, valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(), MessageFormat.format(
								SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT, 
								valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), maxDesc.getValue()))));
				}
			}
			// The variable cv is reused from the maximum lookup and is reassigned before it is
			// read here.
			ValueDescriptor<BigDecimal> minDesc;
			if ((cv = schema.asConfigObject().get("exclusiveMinimum")) != null &&
				(minDesc = ValueDescriptorFactory.asBigDecimal("exclusiveMinimum", cv)) != null) {
				// This mirrors the maximum check: with exclusiveMinimum 0, a value of 0 is
				// reported as too small and 0.001 passes.
				if (valueDesc.getValue().compareTo(minDesc.getValue()) <= 0) {
					problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.NumberTooSmall, valueDesc.getOrigin(), 
						JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(), 
							ValidationProblem.ProblemType.NumberTooSmall, valueDesc.getValueOwnerDescription(), 
							valueDesc.getDescription(), MessageFormat.format(
								SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT, 
								valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), minDesc.getValue()))));
				}
			}
		}
		// This runs whether or not the value was numeric, so this class never skips the draft-04
		// checks.
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}
}
