package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.NumberTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Defines the validation of number values according to JSON Schema draft 07.
 */
public class NumberTypeValidatorDraft07 extends NumberTypeValidatorDraft06 {

	/**
	 * Constructs a new instance of the number type validator for JSON Schema draft
	 * 07.
	 */
	protected NumberTypeValidatorDraft07() {
		// The default chain is number, then common number, then draft 07 base, so "if", "then" and
		// "else" apply to number values.
		this(new CommonNumberTypeValidatorDraft07());
	}

	/**
	 * Constructs a new instance of the number type validator for JSON Schema draft
	 * 07.
	 * 
	 * @param commonNumberTypeValidator The common number type validator.
	 */
	protected NumberTypeValidatorDraft07(CommonNumberTypeValidatorDraft07 commonNumberTypeValidator) {
		super(commonNumberTypeValidator);
		// This check runs only after the superclass constructor has taken the argument, because
		// the super call must come first.
		BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
	}
}
