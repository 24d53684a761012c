/*
 * Extends draft-04 integer validation so that whole-number floating point values such as 5.0 count
 * as integers. isValidInstance accepts them for type matching. validate turns them into a
 * long-valued config value with the original origin before the draft-04 checks run, and passes all
 * other values on unchanged.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.IntegerTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

/**
 * Validator for DRAFT-06 schema validation keywords that apply constraints to 
 * integer-valued Configuration values.
 * 
 * <p>
 * In addition to the DRAFT-04 behaviour, floating point values with no
 * fractional part are accepted and validated as integers.
 */
public class IntegerTypeValidatorDraft06 extends IntegerTypeValidatorDraft04 {
	
	/**
	 * Default wiring: a new draft-06 common number validator is passed to the draft-04 superclass.
	 */
	IntegerTypeValidatorDraft06() {
		this(new CommonNumberTypeValidatorDraft06());
	}
	
	/**
	 * @param commonNumberTypeValidator
	 */
	protected IntegerTypeValidatorDraft06(CommonNumberTypeValidatorDraft06 commonNumberTypeValidator) {
		super(commonNumberTypeValidator);
		BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
	}

	@Override
	public boolean isValidInstance(ConfigValue configValue) {
		BasicUtils.assertNotNull("configValue", configValue);
		if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
			Number n = (Number) configValue.unwrapped();
			if (n instanceof Double) {
				long ln = n.longValue();
				// A double is whole when truncating it to long loses nothing: 3.0 gives 3 and
				// matches, while 3.5 gives 3 and does not. A value past the long range, such as
				// 1e20, clamps to Long.MAX_VALUE, fails the comparison and falls through to the
				// superclass.
				if (ln == n.doubleValue()) {
					return true;
				}
			} else if (n instanceof Float) {
				long ln = n.longValue();
				// This is the same test for Float, with the long widened to float for the
				// comparison.
				if (ln == n.floatValue()) {
					return true;
				}
			}
		}
		// Non-whole floats and all other value types are judged by the draft-04 rules.
		return super.isValidInstance(configValue);
	}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		// whole-number floating point values are validated as long values
		if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
			Number n = (Number) configValue.unwrapped();
			if (n instanceof Double) {
				long ln = n.longValue();
				if (ln == n.doubleValue()) {
					// The replacement keeps the original origin, so reported problems point at the
					// source location, and the return stops the raw value from being validated a
					// second time below.
					super.validate(schema, validator, valueOwnerDesc, ConfigValueFactory.fromAnyRef(ln).withOrigin(configValue.origin()), problems);
					return;
				}
			} else if (n instanceof Float) {
				long ln = n.longValue();
				if (ln == n.floatValue()) {
					super.validate(schema, validator, valueOwnerDesc, ConfigValueFactory.fromAnyRef(ln).withOrigin(configValue.origin()), problems);
					return;
				}
			}
		}
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}
}
