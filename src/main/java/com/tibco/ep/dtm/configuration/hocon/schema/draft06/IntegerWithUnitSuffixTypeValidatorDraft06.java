package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.IntegerWithUnitSuffixTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Validator for DRAFT-06 schema validation keywords that apply constraints to 
 * number with unit suffix Configuration values.
 * 
 * <p>
 * There are no additional DRAFT-06 schema keywords applicable to unit values,
 * therefore this class is a convenience mapping to the corresponding 
 * DRAFT-04 instance and does not override any methods from that superclass.
 */
public class IntegerWithUnitSuffixTypeValidatorDraft06 extends IntegerWithUnitSuffixTypeValidatorDraft04 {
	
	IntegerWithUnitSuffixTypeValidatorDraft06() {
		// Gives the superclass a draft-06 integer validator, so whole-number floating point values
		// and the exclusive bounds apply.
		this(new IntegerTypeValidatorDraft06());
	}
	
	/**
	 * @param integerTypeValidator
	 */
	protected IntegerWithUnitSuffixTypeValidatorDraft06(IntegerTypeValidatorDraft06 integerTypeValidator) {
		super(integerTypeValidator);
		// Runs after the super call, which Java requires to come first.
		BasicUtils.assertNotNull("integerTypeValidator", integerTypeValidator);
	}
}
