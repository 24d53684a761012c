package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.CommonNumberTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Defines the validation of number values according to JSON Schema draft 07.
 */
public class CommonNumberTypeValidatorDraft07 extends CommonNumberTypeValidatorDraft06 {

	/**
	 * Constructs a new instance of the number type validator for JSON Schema draft
	 * 07.
	 */
	CommonNumberTypeValidatorDraft07() {
		// This default constructor is package-private, so only this package can create an instance
		// with its own draft 07 base validator.
		this(new BaseTypeValidatorDraft07());
	}

	/**
	 * Constructs a new instance of the number type validator for JSON Schema draft
	 * 07.
	 * 
	 * @param baseTypeValidator The base type validator.
	 */
	protected CommonNumberTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator) {
		super(baseTypeValidator);
		// The null check follows the superclass call because Java requires that call first, so the
		// superclass sees the argument unchecked.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}
}
