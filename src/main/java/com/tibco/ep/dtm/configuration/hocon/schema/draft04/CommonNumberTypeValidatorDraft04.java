/*
 * Checks that a value is a number and applies the draft-04 numeric keywords maximum with
 * exclusiveMaximum, minimum with exclusiveMinimum, and multipleOf, all compared as BigDecimal,
 * before passing the value to the base-type parent. Each keyword is skipped when it is absent or
 * does not convert to the expected type. It can be used directly or as the parent of a more
 * specific numeric validator.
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
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * "Common" validator for values that must be numbers.
 * <p>
 * This validator can either be used directly or it can be used as a base/parent for
 * another validator that requires a value to be a number.
 *
 */
public class CommonNumberTypeValidatorDraft04
	extends TypeValidator {

	/**
	 * Default constructor.
	 */
	CommonNumberTypeValidatorDraft04() {

		this(new BaseTypeValidatorDraft04());
	}

	/**
	 * Protected constructor.
	 *
	 * @param baseTypeValidator Base type validator; must not be {@code null}.
	 */
	protected CommonNumberTypeValidatorDraft04(
		final BaseTypeValidatorDraft04 baseTypeValidator) {

		super(new TypeValidator[]{baseTypeValidator});

		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValidInstance(final ConfigValue configValue) {

		BasicUtils.assertNotNull("configValue", configValue);

		final ValidationProblemList problems = new ValidationProblemList();
		// The three-argument form records conversion failures in the throwaway list, and its error
		// count decides the result.
		ValueDescriptorFactory.asBigDecimal(/*ownerDesc*/null, configValue, problems);

		return problems.getErrorCount() == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(
		final Schema schema,
		final Validator validator,
		final String valueOwnerDesc,
		final ConfigValue configValue,
		final ValidationProblemList problems) {

		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);

		getLogger().trace("validating \"{}\" at {} as number",
			valueOwnerDesc, configValue.origin().description());

		// This form takes no problem list. A null result skips the numeric keywords, but the base
		// keywords below still run.
		final ValueDescriptor<BigDecimal> valueDesc = ValueDescriptorFactory
			.asBigDecimal(valueOwnerDesc, configValue);

		if (valueDesc != null) {
			validateNumberMaximum(schema, valueDesc, problems);
			validateNumberMinimum(schema, valueDesc, problems);
			validateNumberMultipleOf(schema, valueDesc, problems);
		}

		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}

	private void validateNumberMaximum(
		final Schema schema,
		final ValueDescriptor<BigDecimal> valueDesc,
		final ValidationProblemList problems) {

		ConfigValue cv;
		final ValueDescriptor<BigDecimal> maxDesc;
		// The maximum check is skipped when the key is missing or its value does not convert to a
		// number.
		if ((cv = schema.asConfigObject().get("maximum")) != null &&
			(maxDesc = ValueDescriptorFactory.asBigDecimal("maximum", cv)) != null) {

			boolean exclusive = false;
			final ValueDescriptor<Boolean> exMaxDesc;
			// exclusiveMaximum only takes effect when it converts to a boolean; otherwise the
			// bound stays inclusive.
			if ((cv = schema.asConfigObject().get("exclusiveMaximum")) != null &&
				(exMaxDesc = ValueDescriptorFactory.asBoolean("exclusiveMaximum", cv)) != null) {

				exclusive = exMaxDesc.getValue().booleanValue();
			}

			final int compare = valueDesc.getValue().compareTo(maxDesc.getValue());

			// With a maximum of 10, a value of 10 gives compare 0, which fails only when the bound
			// is exclusive; a value of 11 gives compare 1 and always fails.
			if ((exclusive && compare >= 0) ||
				(!exclusive && compare > 0)) {

				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NumberTooBig,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE
						.createErrorMessage(schema.asConfigObject(), ProblemType.NumberTooBig,
							valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
							MessageFormat.format(
								exclusive ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LE,
								valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
								maxDesc.getValue()))));
			}
		}
	}

	private void validateNumberMinimum(
		final Schema schema,
		final ValueDescriptor<BigDecimal> valueDesc,
		final ValidationProblemList problems) {

		ConfigValue cv;
		final ValueDescriptor<BigDecimal> minDesc;
		if ((cv = schema.asConfigObject().get("minimum")) != null &&
			(minDesc = ValueDescriptorFactory.asBigDecimal("minimum", cv)) != null) {

			boolean exclusive = false;
			final ValueDescriptor<Boolean> exMinDesc;
			// exclusiveMinimum only takes effect when it converts to a boolean; otherwise the
			// bound stays inclusive.
			if ((cv = schema.asConfigObject().get("exclusiveMinimum")) != null &&
				(exMinDesc = ValueDescriptorFactory.asBoolean("exclusiveMinimum", cv)) != null) {

				exclusive = exMinDesc.getValue().booleanValue();
			}

			final int compare = valueDesc.getValue().compareTo(minDesc.getValue());

			// With a minimum of 0, a value of 0 gives compare 0, which fails only when the bound
			// is exclusive; a value of -1 always fails.
			if ((exclusive && compare <= 0) ||
				(!exclusive && compare < 0)) {

				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NumberTooSmall,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE
						.createErrorMessage(schema.asConfigObject(), ProblemType.NumberTooSmall,
							valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
							MessageFormat.format(
								exclusive ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GE,
								valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
								minDesc.getValue()))));
			}
		}
	}

	private void validateNumberMultipleOf(
		final Schema schema,
		final ValueDescriptor<BigDecimal> valueDesc,
		final ValidationProblemList problems) {

		final ConfigValue cv;
		final ValueDescriptor<BigDecimal> multipleOfDesc;
		// A multipleOf of zero is skipped, so the division below never divides by zero.
		if ((cv = schema.asConfigObject().get("multipleOf")) != null &&
			(multipleOfDesc = ValueDescriptorFactory.asBigDecimal("multipleOf", cv)) != null &&
			multipleOfDesc.getValue().compareTo(BigDecimal.ZERO) != 0) {

			boolean failed;

			try {
				// The value is a multiple when the remainder is zero. For example, 7.5 with
				// multipleOf 2.5 leaves 0 and passes, while 7 with multipleOf 2 leaves 1 and
				// fails.
				final BigDecimal[] result = valueDesc.getValue().divideAndRemainder(multipleOfDesc.getValue());
				failed = result[1].compareTo(BigDecimal.ZERO) != 0;
			} catch (final ArithmeticException e) {
				// Any ArithmeticException from the division counts as "not a multiple" and is not
				// propagated.
				failed = true;
			}

			if (failed) {
				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NumberNotMultiple,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE
						.createErrorMessage(schema.asConfigObject(), ProblemType.NumberNotMultiple,
							valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
							MessageFormat.format(SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_NOT_MULTIPLE,
								valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
								multipleOfDesc.getValue()))));
			}
		}
	}
}
