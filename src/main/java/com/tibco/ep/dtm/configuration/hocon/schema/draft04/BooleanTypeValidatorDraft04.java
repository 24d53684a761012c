/*
 * Checks that a value is a boolean, then passes it to its base-type parent for the
 * type-independent keywords. ValueDescriptorFactory.asBoolean does the type check in both methods:
 * isValidInstance gives it a throwaway problem list, and validate gives it the caller's list.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

/**
 * Validator for values that must be booleans.
 *
 */
public class BooleanTypeValidatorDraft04
	extends TypeValidator {

	/**
	 * Default constructor.
	 */
	BooleanTypeValidatorDraft04() {

		// The default constructor wires in a fresh base-type validator as the parent.
		this(new BaseTypeValidatorDraft04());
	}

	/**
	 * Protected constructor.
	 *
	 * @param baseTypeValidator Base type validator; must not be {@code null}.
	 */
	protected BooleanTypeValidatorDraft04(
		final BaseTypeValidatorDraft04 baseTypeValidator) {

		super(new TypeValidator[]{baseTypeValidator});

		// The assertion comes after the super call because Java requires the constructor call to
		// be the first statement.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValidInstance(final ConfigValue configValue) {

		BasicUtils.assertNotNull("configValue", configValue);

		final ValidationProblemList problems = new ValidationProblemList();
		// The owner description is null because the problem messages are discarded; only the error
		// count is read.
		ValueDescriptorFactory.asBoolean(/*ownerDesc*/null, configValue, problems);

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

		getLogger().trace("validating \"{}\" at {} as boolean",
			valueOwnerDesc, configValue.origin().description());

		ValueDescriptorFactory.asBoolean(valueOwnerDesc, configValue, problems);

		// The base keywords run even when the value is not a boolean, so enum or not can add
		// errors next to the type error.
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}
}
