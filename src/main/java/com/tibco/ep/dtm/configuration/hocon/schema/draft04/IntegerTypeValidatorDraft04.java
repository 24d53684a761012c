/*
 * Checks that a HOCON config value is an integer that fits a long and, when the schema sets
 * powerOfTwo to true, that it is a positive power of two. The constructors hand a common number
 * validator to TypeValidator as this type's single parent. validate runs its own checks first,
 * adding any error to the caller's problem list, and then passes the same schema, value and list
 * to super.validate. isValidInstance is a lighter test that only tries the long conversion.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;

/**
 * SLD Integer value type validation for type
 */
public class IntegerTypeValidatorDraft04
extends
TypeValidator
{
	/**
	 * Constructor
	 */
	IntegerTypeValidatorDraft04() {
		// The default constructor creates a fresh common number validator to use as the parent.
		this(new CommonNumberTypeValidatorDraft04());
	}

	/**
	 * Constructor for sub-classing.
	 *
	 * @param commonNumberTypeValidator
	 */
	protected IntegerTypeValidatorDraft04(final CommonNumberTypeValidatorDraft04 commonNumberTypeValidator) {
		super(
				                /* extends */new TypeValidator[] {
				                                commonNumberTypeValidator
			                });
		// This null check has to come after super(...), because Java requires the super call
		// first. A null argument therefore reaches the superclass before it is rejected here.
		BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator); //$NON-NLS-1$
	}

	/*
	 * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#isValidInstance(com.typesafe.config.ConfigValue)
	 */
	@Override
	public boolean isValidInstance(
			final ConfigValue configValue) {
		BasicUtils.assertNotNull("configValue", configValue); //$NON-NLS-1$
		// This list is thrown away after the call, and only its error count is read. For the same
		// reason the owner description passed to asLong is null.
		final ValidationProblemList problems = new ValidationProblemList();
		ValueDescriptorFactory.asLong(null,
		                                configValue,
		                                problems);
		// The result is true only when the conversion to long recorded no error.
		return problems.getErrorCount() == 0L;
	}

	/*
	 * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#validate(com.tibco.ep.dtm.configuration.hocon.schema.Schema,
	 *      com.tibco.ep.dtm.configuration.hocon.schema.Validator, java.lang.String, com.typesafe.config.ConfigValue,
	 *      com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList)
	 */
	@Override
	public void validate(
			final Schema schema,
			final Validator validator,
			final String valueOwnerDesc,
			final ConfigValue configValue,
			final ValidationProblemList problems) {
		// Validate parameters
		BasicUtils.assertNotNull("schema", schema); //$NON-NLS-1$
		BasicUtils.assertNotNull("validator", validator); //$NON-NLS-1$
		BasicUtils.assertNotNull("configValue", configValue); //$NON-NLS-1$
		BasicUtils.assertNotNull("problems", problems); //$NON-NLS-1$

		// Log trace message
		getLogger().trace("validating \"{}\" at {} as integer", //$NON-NLS-1$
		                valueOwnerDesc,
		                configValue.origin().description());
		// Perform validations related to integer
		final ValueDescriptor<Long> numberDesc = /* Map to integer representation */
		                ValueDescriptorFactory.asLong(valueOwnerDesc,
		                                configValue,
		                                problems);
		// A null descriptor means the value could not be read as a long. The power-of-two check is
		// then skipped, but super.validate below still runs.
		if (numberDesc != null) {
			{
				// Check power of two setting
				final ConfigValue schemaPowerOfTwoValue = schema.asConfigObject().get("powerOfTwo"); //$NON-NLS-1$
				// When the schema has no powerOfTwo key, the value is not constrained in this way.
				if (schemaPowerOfTwoValue != null) {
					final ValueDescriptor<Boolean> schemaPowerOfTwoDesc = /* Map to a boolean representation */
					                ValueDescriptorFactory.asBoolean("powerOfTwo", //$NON-NLS-1$
					                                schemaPowerOfTwoValue);
					// If the schema's powerOfTwo value cannot be read as a boolean, the check is
					// skipped. No problem is reported, because asBoolean is given no problem list.
					if (schemaPowerOfTwoDesc != null) {
						final boolean schemaMustBePowerOfTwo = schemaPowerOfTwoDesc.getValue();
						if (schemaMustBePowerOfTwo) {
							// For x greater than 0, x & (x - 1) clears the lowest set bit, so the
							// result is 0 only when x has exactly one bit set. For example, 8 & 7
							// is 1000 & 0111, which is 0, so 8 passes. 12 & 11 is 1100 & 1011,
							// which is 1000, so 12 fails. Values of 0 or less are rejected first,
							// because 0 and Long.MIN_VALUE would also give 0.
							if ((numberDesc.getValue() <= 0L) || ((numberDesc.getValue() & (numberDesc.getValue() - 1L)) != 0L)) {
								// An Error-severity problem is added, located at the value's own
								// origin. The bundle message is formatted from the owner and value
								// descriptions and then passed to createErrorMessage together with
								// the schema object.
								problems.add(/* Problem */new ValidationProblem(
								                /* Severity level */SeverityLevel.Error,
								                /* Problem type */ProblemType.IntegerNotPowerOfTwo,
								                /* Origin */new ValidatorOrigin(configValue.origin()),
								                /* Error message */JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
								                                ProblemType.IntegerNotPowerOfTwo,
								                                numberDesc.getValueOwnerDescription(),
								                                numberDesc.getDescription(),
								                                MessageFormat.format(SchemaMessageBundle.INTEGER_TYPE_VALIDATOR_INTEGER_NOT_POWER_OF_TWO,
								                                                numberDesc.getValueOwnerDescription(),
								                                                numberDesc.getDescription()))));
							}
						}
					}
				}
			}

		}

		// Delegate validation
		super.validate(schema,
		                validator,
		                valueOwnerDesc,
		                configValue,
		                problems);
	}

}
