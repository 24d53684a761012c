package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.BooleanTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The boolean type validator for JSON Schema draft 07.
 */
public class BooleanTypeValidatorDraft07 extends BooleanTypeValidatorDraft06 {

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 */
	protected BooleanTypeValidatorDraft07() {
		// The default wiring uses a draft 07 base validator, so "if", "then" and "else" are also
		// applied to boolean values.
		this(new BaseTypeValidatorDraft07());
	}

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 * 
	 * @param baseTypeValidator The base type validator.
	 */
	protected BooleanTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator) {
		super(baseTypeValidator);
		// The superclass constructor has already received the argument before this check runs,
		// because Java requires it to come first.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}
}
