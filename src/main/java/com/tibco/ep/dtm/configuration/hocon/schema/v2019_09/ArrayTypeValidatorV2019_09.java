package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.ArrayTypeValidatorDraft07;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;

/**
 * TypeValidator for arrays based on Draft Version 2019-09 of the JSON Schema specification.
 */
class ArrayTypeValidatorV2019_09 extends ArrayTypeValidatorDraft07 {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
	
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);

		getLogger().trace("validating \"{}\" at {} as array",
				valueOwnerDesc,
				configValue.origin().description());
		
		// The inherited checks run first; unevaluatedItems is looked at only afterwards.
		super.validate(schema, validator, valueOwnerDesc, configValue, problems);
		
		ValueDescriptor<List<ConfigValue>> valueDesc = ValueDescriptorFactory.asConfigValueList(valueOwnerDesc,
																								configValue);
		// Skipped when no list descriptor is produced for the value.
		if(valueDesc != null){
			validateUnevaluatedItems(schema, validator, valueDesc, problems);
		}
	}

	/**
	 * Validate the {@code contains} property of the specified schema.
	 * <p>
	 * The method provided by the base class {@link ArrayTypeValidatorDraft07} is overridden in
	 * order to support {@code "minContains"} and {@code "maxContains"}.
	 */
	@Override
	protected void validateContains(Schema schema, Validator validator, ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems){
	
		// A new handler is built on every call, so minContains and maxContains are read fresh from
		// this schema each time.
		ArrayPropertiesHandlerV2019_09.ItemsResultV2019_09 result = new ArrayPropertiesHandlerV2019_09(validator.getSchemaLoader()).handleProperty(schema);
		Schema containsSchema = result.getContainsSchema();
		if(containsSchema != null){
			int minContains = result.getMinContains();
			int maxContains = result.getMaxContains();
			// Absent minContains means at least one item must match; an explicit 0 means the
			// minimum can never fail.
			if(minContains == -1){
				minContains = 1;
			}
			ValidationProblemList memberProblems = new ValidationProblemList();
			// Item problems are held back. They are added only if a count check below fails, so
			// non-matching items are not reported when the counts are satisfied.
			int validCount = validateContainsSchema(containsSchema, validator, valueDesc, memberProblems);

			// The usual "at least one" case keeps the plain contains message. Other shortfalls use
			// the min-contains message with both numbers, e.g. minContains 3 with 2 matches.
			if(minContains == 1 && validCount == 0){
				problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
												   ValidationProblem.ProblemType.ArrayContainsInvalid,
												   valueDesc.getOrigin(),
												   JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(schema.asConfigObject(),
																											ValidationProblem.ProblemType.ArrayContainsInvalid,
																											valueDesc.getValueOwnerDescription(),
																											valueDesc.getDescription(),
																											MessageFormat.format(
																												SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_CONTAINS_INVALID,
																												valueDesc.getValueOwnerDescription()))));
				problems.addAll(memberProblems);
			} else if(validCount < minContains){
				problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
									 	 		   ValidationProblem.ProblemType.ArrayContainsInvalid,
									 	 		   valueDesc.getOrigin(),
									 	 		   JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(schema.asConfigObject(),
																										   ValidationProblem.ProblemType.ArrayContainsInvalid,
																										   valueDesc.getValueOwnerDescription(),
																										   valueDesc.getDescription(),
																										   MessageFormat.format(
																											SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_MIN_CONTAINS_INVALID,
																											minContains,
																											valueDesc.getValueOwnerDescription(),
																											validCount))));
				problems.addAll(memberProblems);
			}
			// The upper bound is checked on its own; -1 means no upper bound. For example,
			// maxContains 2 with 3 matching items fails.
			if(maxContains != -1 && validCount > maxContains){
				problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
									 	 		   ValidationProblem.ProblemType.ArrayContainsInvalid,
									 	 		   valueDesc.getOrigin(),
									 	 		   JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(schema.asConfigObject(),
																										   ValidationProblem.ProblemType.ArrayContainsInvalid,
																										   valueDesc.getValueOwnerDescription(),
																										   valueDesc.getDescription(),
																										   MessageFormat.format(
																											SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_MAX_CONTAINS_INVALID,
																											maxContains,
																											valueDesc.getValueOwnerDescription(),
																											validCount))));
				problems.addAll(memberProblems);
			}
		}
	}
	
	/**
	 * Add an {@link ValidationProblem ValidationProblem} instance of type {@link ValidationProblem.ProblemType#UnsupportedSpecFeature ProblemType.UnsupportedSpecFeature}
	 * with level  {@link ValidationProblem.SeverityLevel#Warning SeverityLevel.Warning} to the specified {@link ValidationProblemList} if the specified schema contains an
	 * {@code unevaluatedItems} property.
	 * <p>
	 * This method implies that {@code unevaluatedItems} is not supported by the implementation.
	 * @param schema the {@link Schema} the array under test belongs to
	 * @param validator the {@link Validator} that is used to validate the configuration object
	 * @param valueDesc the {@link ValueDescriptor} for the array to be validated
	 * @param problems the {@link ValidationProblemList} to which the instance of {@link ValidationProblem} shall be added.
	 */
	private void validateUnevaluatedItems(Schema schema, Validator validator, ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems){
		// unevaluatedItems is never applied to items. Its presence only adds a warning, whatever
		// the array holds.
		Schema unevaluatedItemsSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(JSONSchemaSpecificationV2019_09.INSTANCE,
				 																				 validator.getSchemaLoader(),
				 																				 schema,
				 																				 "unevaluatedItems");
		if(unevaluatedItemsSchema != null){
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Warning,
											   ValidationProblem.ProblemType.UnsupportedSpecFeature,
											   valueDesc.getOrigin(),
											   JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(schema.asConfigObject(),
							  							  												   ValidationProblem.ProblemType.UnsupportedSpecFeature,
							  															 				   valueDesc.getValueOwnerDescription(),
							  															 				   valueDesc.getDescription(),
							  															 				   MessageFormat.format(
							  															 					  SchemaMessageBundle.UNSUPPORTED_SPEC_FEATURE,
							  															 					  valueDesc.getValueOwnerDescription(),
							  															 					  valueDesc.getDescription(),
							  															 					  SchemaMessageBundle.SCHEMA_FEATURE_UNEVALUATED_ITEMS))));
		}
	}
	
}
