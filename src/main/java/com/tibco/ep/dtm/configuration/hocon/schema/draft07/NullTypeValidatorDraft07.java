package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.NullTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The null type validator for JSON Schema draft 07.
 */
public class NullTypeValidatorDraft07 extends NullTypeValidatorDraft06 {

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 */
	protected NullTypeValidatorDraft07() {
		// The default wiring uses a draft 07 base validator, so "if", "then" and "else" are also
		// applied to null values.
		this(new BaseTypeValidatorDraft07());
	}

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 * 
	 * @param baseTypeValidator The base type validator.
	 */
	protected NullTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator) {
		super(baseTypeValidator);
		// Java requires the superclass constructor to run first, so the superclass has already
		// received the argument when this check runs.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}
}
