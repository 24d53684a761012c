package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ArrayTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;

/**
 * Validator for DRAFT-06 schema validation keywords that apply constraints to 
 * an array-valued Configuration property.
 * 
 * <p>
 * The following JSON schema keywords are validated by this class:<br>
 * <li>type: for value "array"
 * <li>contains
 */
public class ArrayTypeValidatorDraft06 extends ArrayTypeValidatorDraft04 {

	/**
	 * Builds a draft-06 base validator, so the superclass gets the draft-06 base checks such as
	 * "const".
	 */
	ArrayTypeValidatorDraft06() {
		this(new BaseTypeValidatorDraft06());
	}
	
	/**
	 * @param baseTypeValidator
	 */
	protected ArrayTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
		super(baseTypeValidator);
		// Java requires the super call first, so this check runs after the superclass has already
		// received the argument.
		BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
	}

	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		getLogger().trace("validating \"{}\" at {} as array", valueOwnerDesc, configValue.origin().description());
		// Draft-04 array checks run before "contains", so their problems come first in the list.
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
		ValueDescriptor<List<ConfigValue>> valueDesc = ValueDescriptorFactory.asConfigValueList(valueOwnerDesc, configValue);
		// A null descriptor means the value could not be read as a list, and "contains" is then
		// skipped.
		if (valueDesc != null) {
			validateContains(schema, validator, valueDesc, problems);
		}
	}

	/**
	 * Validate --
	 * <code>
	 * MUST complete array validation with applied results for this schema when 
	 * the element has an associated schema.
	 * </code>.
	 * @param schema the schema interface to validate the associated array instance value against.
	 * @param validator
	 * @param valueDesc array to validate.
	 * @param problems problems collection to augment with validation issues.
	 */
	protected void validateContains(Schema schema, Validator validator, ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		// A new handler is built on every call, so "contains" is resolved again for each array
		// validated.
		ArrayPropertiesHandlerDraft06.ItemsResultDraft06 result = new ArrayPropertiesHandlerDraft06(validator.getSchemaLoader()).handleProperty(schema);
		Schema containsSchema = result.getContainsSchema();
		if (containsSchema != null) {            
			// Element failures go to a separate list so they are reported only when no element
			// matched. If any element passes, they are discarded.
			ValidationProblemList memberProblems = new ValidationProblemList();
       int validCount = validateContainsSchema(containsSchema, validator, valueDesc, memberProblems);
        // An empty array always counts zero, so it fails whenever "contains" is declared. Three
        // elements with two failing still pass.
        if (validCount == 0) {
          problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ArrayContainsInvalid, valueDesc.getOrigin(), 
            JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(), ValidationProblem.ProblemType.ArrayContainsInvalid, 
              valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
              MessageFormat.format(SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_CONTAINS_INVALID, valueDesc.getValueOwnerDescription()))));
         // Per-element details follow the single summary error.
         problems.addAll(memberProblems);
       }
		}
	}

	/**
	 * Validate array elements against the given schema, returns a count of
	 * the number of valid elements in the array. An array element is valid
   * if it passes validation against <code>containsSchema</code>.
	 * @param containsSchema
	 * @param validator
	 * @param valueDesc
	 * @param problems
	 * @return the number of valid array elements.
	 */
	protected int validateContainsSchema(Schema containsSchema, Validator validator, ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		int validCount = 0;
		// Starts at zero, so the list passed in must hold no errors on entry, as the fresh list
		// from validateContains does.
		int prevProblemCount = 0;
		int index = 0;
		for (ConfigValue member : valueDesc.getValue()) {
			validator.validate(valueDesc.getValueOwnerDescription() + " " + MessageFormat.format(
				SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, index), member, containsSchema, problems);
			// An element is valid when validating it added no errors. Warnings do not affect the
			// count. If error counts go 0, 0, 2, 2 after each of four elements, elements 1, 3 and
			// 4 are valid and 3 is returned.
			if (problems.getErrorCount() == prevProblemCount) {
				validCount++;
			}
			prevProblemCount = problems.getErrorCount();
			index++;
		}
		return validCount;
	}
}
