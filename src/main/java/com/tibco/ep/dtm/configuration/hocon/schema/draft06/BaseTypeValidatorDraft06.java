package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.BaseTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * Validator for DRAFT-06 schema validation keywords that apply to all
 * Configuration property types.
 * 
 * <p>
 * The following JSON schema keywords are validated by this class:<br>
 * <li>const
 * <p>
 * Additionally, DRAFT-04 validations are always performed via a call to 
 * {@link BaseTypeValidatorDraft04}.
 */
public class BaseTypeValidatorDraft06 extends BaseTypeValidatorDraft04 {

	/**
	 * Protected, so instances come from the draft-06 type validators in this package or from
	 * subclasses.
	 */
	protected BaseTypeValidatorDraft06() {}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		getLogger().trace("validating \"{}\" at {} as base type", valueOwnerDesc, configValue.origin().description());
		ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory.asConfigValue(valueOwnerDesc, configValue);
		// "const" is checked before the draft-04 checks, so its error is listed first.
		validateConst(schema, valueDesc, problems);
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
	}

	/**
	 * Validate --
	 * <code>
	 * must have value equal to const 
	 * </code>.
	 * @param schema the schema interface to validate the associated property value against.
	 * @param valueDesc
	 * @param problems problems collection to augment with validation issues.
	 */
	private void validateConst(Schema schema, ValueDescriptor<ConfigValue> valueDesc, ValidationProblemList problems) {
		ConfigValue cv;
		ValueDescriptor<ConfigValue> constValueDesc;
		// "const" is ignored when it is absent or cannot be turned into a descriptor.
		if ((cv = schema.asConfigObject().get("const")) != null &&
		    (constValueDesc = ValueDescriptorFactory.asConfigValue("const", cv)) != null) { 
			ConfigValue constValue = constValueDesc.getValue();
			// Compares the unwrapped Java values with equals, so the boxed type matters: an
			// Integer 1 never equals a Double 1.0. Lists and maps compare element by element.
			if (!Objects.equals(constValue.unwrapped(), valueDesc.getValue().unwrapped())) {
				// Reported as an enum failure, treating "const" as a one-value enum. The expected
				// value is quoted in the message.
				problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.EnumInvalid, valueDesc.getOrigin(), 
					JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(), ValidationProblem.ProblemType.EnumInvalid, 
						valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), 
						MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ENUM_INVALID, 
							valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), 
							String.format("\"%s\"", constValue.unwrapped())))));
			}
		}
	}
}
