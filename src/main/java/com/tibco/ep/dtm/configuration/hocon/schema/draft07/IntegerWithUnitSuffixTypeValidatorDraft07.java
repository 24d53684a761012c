package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.IntegerWithUnitSuffixTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The validator for the integer with unit suffix type for JSON Schema draft 07.
 * 
 */
public class IntegerWithUnitSuffixTypeValidatorDraft07 extends IntegerWithUnitSuffixTypeValidatorDraft06 {

	/**
	 * Constructs a new instance of the integer with unit suffix type validator for
	 * JSON Schema draft 07.
	 */
	protected IntegerWithUnitSuffixTypeValidatorDraft07() {
		// The default chain is unit suffix, then integer, then common number, then draft 07 base,
		// so "if", "then" and "else" reach these values.
		this(new IntegerTypeValidatorDraft07());
	}

	/**
	 * Constructs a new instance of the integer with unit suffix type validator for
	 * JSON Schema draft 07.
	 * 
	 * @param integerTypeValidator The integer type validator.
	 */
	protected IntegerWithUnitSuffixTypeValidatorDraft07(IntegerTypeValidatorDraft07 integerTypeValidator) {
		super(integerTypeValidator);
		// The superclass constructor receives the argument before this check, because Java
		// requires the super call to be the first statement.
		BasicUtils.assertNotNull("integerTypeValidator", integerTypeValidator);
	}
}
