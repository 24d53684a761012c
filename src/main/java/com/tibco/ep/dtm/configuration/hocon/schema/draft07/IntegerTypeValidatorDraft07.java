package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.IntegerTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Defines the validation of integer values according to JSON Schema draft 07.
 */
public class IntegerTypeValidatorDraft07 extends IntegerTypeValidatorDraft06 {

	/**
	 * Constructs a new instance of the integer type validator for JSON Schema draft
	 * 07.
	 */
	protected IntegerTypeValidatorDraft07() {
		// The default chain is integer, then common number, then draft 07 base, so "if", "then"
		// and "else" apply to integer values.
		this(new CommonNumberTypeValidatorDraft07());
	}

	/**
	 * Constructs a new instance of the integer type validator for JSON Schema draft
	 * 07.
	 * 
	 * @param commonNumberTypeValidator The common number type validator.
	 */
	protected IntegerTypeValidatorDraft07(CommonNumberTypeValidatorDraft07 commonNumberTypeValidator) {
		super(commonNumberTypeValidator);
		// This check runs after the superclass constructor has already taken the argument, since
		// Java requires the super call first.
		BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
	}
}
