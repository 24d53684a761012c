package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * The object type validator for JSON Schema draft 07.
 */
public class ObjectTypeValidatorDraft07 extends ObjectTypeValidatorDraft06 {

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 */
	protected ObjectTypeValidatorDraft07() {
		// The default wiring uses a draft 07 base validator, so "if", "then" and "else" are also
		// applied to object values.
		this(new BaseTypeValidatorDraft07());
	}

	/**
	 * Constructs a new type validator for JSON Schema draft 07.
	 * 
	 * @param baseTypeValidator The base type validator.
	 */
	protected ObjectTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator) {
		super(baseTypeValidator);
		// Java requires the superclass constructor to run first, so the superclass has already
		// received the argument when this check runs.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}
}
