package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ArrayTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Defines the array type validator for JSON Schema draft 07.
 */
public class ArrayTypeValidatorDraft07 extends ArrayTypeValidatorDraft06 {

	/**
	 * Constructs a new types validator for JSON Schema draft 07.
	 */
	protected ArrayTypeValidatorDraft07() {
		// The default wiring uses a draft 07 base validator, so "if", "then" and "else" are also
		// applied to array values.
		this(new BaseTypeValidatorDraft07());
	}

	/**
	 * Constructs a new types validator for JSON Schema draft 07.
	 * 
	 * @param baseTypeValidator The base type validator.
	 */
	protected ArrayTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator) {
		super(baseTypeValidator);
		// Java requires the superclass constructor to run first, so this check only happens after
		// the argument has already been passed up.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

}
