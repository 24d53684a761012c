package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.BooleanTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Validator for DRAFT-06 schema validation keywords that apply constraints to 
 * a boolean-valued Configuration property.
 * 
 * <p>
 * There are no additional DRAFT-06 schema keywords applicable to boolean
 * values, therefore this class is a convenience mapping to the corresponding 
 * DRAFT-04 instance and does not override any methods from that superclass.
 */
public class BooleanTypeValidatorDraft06 extends BooleanTypeValidatorDraft04 {
	
	/**
	 * Uses a draft-06 base validator, so "const" also applies to boolean values.
	 */
	BooleanTypeValidatorDraft06() {
		this(new BaseTypeValidatorDraft06());
	}
	
	/**
	 * @param baseTypeValidator
	 */
	protected BooleanTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
		super(baseTypeValidator);
		// Runs after the super call, which Java requires to come first.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}
}
