/*
 * Validates a HOCON list value against an array schema. It reads the value as a list, checks the
 * maxItems, minItems and uniqueItems limits, and validates each element against its item schema
 * through the shared Validator. The inherited type-independent checks then run. Those inherited
 * checks run even when the value cannot be read as a list. Failures are appended to the caller's
 * problem list rather than thrown, so one value can produce several problems.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ItemsPropertyHandler.ItemsResult;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ArrayTypeValidator extends NoTypeValidator {

	ArrayTypeValidator(Schema schema, Validator validator) {
		super(schema, validator);		
	}
	
	void validate(String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		DEBUG_LOGGER.trace("validating \"{}\" at {} as array", valueOwnerDesc, configValue.origin().description());
		// A null descriptor, meaning the value could not be read as a list, skips every
		// array-specific check.
		ValueDescriptor<List<ConfigValue>> valueDesc = ValueDescriptorFactory.asConfigValueList(valueOwnerDesc, configValue, getSchema(), problems);
		if (valueDesc != null) {
			validateArrayMaxItems(valueDesc, problems);
			validateArrayMinItems(valueDesc, problems);
			validateArrayItems(valueDesc, problems);
			validateArrayUniqueItems(valueDesc, problems);
		}
		
		super.validate(valueOwnerDesc, configValue, problems);
	}
	
	/**
	 * Reports ArrayTooBig when the list is longer than maxItems; a maxItems value that cannot be
	 * read as a long is ignored. Example: maxItems 3 fails for 4 elements and passes for 3.
	 */
	private void validateArrayMaxItems(ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		ConfigValue propertyValue;
		
		if ((propertyValue = getSchema().asConfigObject().get(Schema.Property.MAX_ITEMS.toString())) != null) {
			ValueDescriptor<Long> maxDesc;
			if ((maxDesc = ValueDescriptorFactory.asLong(Schema.Property.MAX_ITEMS.toString(), propertyValue)) != null) {
				if (valueDesc.getValue().size() > maxDesc.getValue()) {
					problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.ArrayTooBig, valueDesc.getOrigin(),
													   createErrorMessage(valueDesc, ProblemType.ArrayTooBig, 
															   			  MessageFormat.format(SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_BIG, 
															   					               valueDesc.getValueOwnerDescription(),
															   					               maxDesc.getValue()))));
				}
			}
		}
	}

	/**
	 * Mirror of the maxItems check: minItems 2 with a single element reports ArrayTooSmall, and an
	 * unreadable minItems is ignored.
	 */
	private void validateArrayMinItems(ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		ConfigValue propertyValue;
		
		if ((propertyValue = getSchema().asConfigObject().get(Schema.Property.MIN_ITEMS.toString())) != null) {
			ValueDescriptor<Long> minDesc;
			if ((minDesc = ValueDescriptorFactory.asLong(Schema.Property.MIN_ITEMS.toString(), propertyValue)) != null) {
				if (valueDesc.getValue().size() < minDesc.getValue()) {
					problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.ArrayTooSmall, valueDesc.getOrigin(),
													   createErrorMessage(valueDesc, ProblemType.ArrayTooSmall, 
																		  MessageFormat.format(SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_SMALL, 
															   							   valueDesc.getValueOwnerDescription(),
															   							   minDesc.getValue()))));
				}
			}
		}
	}
	
	private void validateArrayUniqueItems(ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		ConfigValue propertyValue;
		
		if ((propertyValue = getSchema().asConfigObject().get(Schema.Property.UNIQUE_ITEMS.toString())) != null) {
			ValueDescriptor<Boolean> uniqueDesc;
			if ((uniqueDesc = ValueDescriptorFactory.asBoolean(Schema.Property.UNIQUE_ITEMS.toString(), propertyValue)) != null) {
				if (uniqueDesc.getValue()) {
					// Duplicates are found by putting unwrapped Java values into a hash set, so
					// elements with equal contents collapse into one entry. Example: [1, 2, 1]
					// gives a set of size 2 against a list of 3 and is reported once.
					Set<Object> check = new HashSet<Object>();
					for (ConfigValue member : valueDesc.getValue()) 
						check.add(member.unwrapped());
					if (check.size() != valueDesc.getValue().size()) {
						problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.ArrayElementsNotUnique, valueDesc.getOrigin(),
														   createErrorMessage(valueDesc, ProblemType.ArrayElementsNotUnique, 
																		      MessageFormat.format(SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_ELEMENTS_NOT_UNIQUE, 
																		    		  			   valueDesc.getValueOwnerDescription()))));
					}
				}
			}
		}
	}
	
	/**
	 * Each element is validated recursively through the Validator with an owner description that
	 * appends its index, so nested problems name their position.
	 */
	private void validateArrayItems(ValueDescriptor<List<ConfigValue>> valueDesc, ValidationProblemList problems) {
		List<ConfigValue> arrayItems = valueDesc.getValue();
		ItemsResult result = new ItemsPropertyHandler().handleProperty(getSchema());
		List<Schema> itemsSchemas = result.getItemsSchemas();
		Schema additionalItemsSchema = result.getAdditionalItemsSchema();
		
		// Only a positional schema list longer than one limits array length. Because
		// additionalItems false is the only case that yields a null additional schema, extra
		// elements are reported once here. Example: two schemas, additionalItems false and three
		// elements give one ArrayNoAdditionalItemSchema problem.
		if (itemsSchemas.size() > 1 && (additionalItemsSchema == null) && (arrayItems.size() > itemsSchemas.size())) {
			problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.ArrayNoAdditionalItemSchema, valueDesc.getOrigin(),
											   createErrorMessage(valueDesc, ProblemType.ArrayNoAdditionalItemSchema, 
													   			  MessageFormat.format(SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_NO_ADDITIONAL_ITEMS_SCHEMA, 
														   						   valueDesc.getValueOwnerDescription()))));
		}
		
		// A single items schema, whether written as an object or as a one-entry list, is applied
		// to every element.
		if (itemsSchemas.size() == 1) {
			Schema itemSchema = itemsSchemas.get(0);
			int memberIndex = 0;
			for (ConfigValue member : arrayItems) {
				getValidator().validate(valueDesc.getValueOwnerDescription() + ' ' + MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, memberIndex),
										member, itemSchema, problems);
				memberIndex++;
			}
		}
		else {
			// Positional checks cover only indices present in both lists, so an array shorter than
			// the schema list is not flagged here. An empty schema list makes comparedCount 0 and
			// sends every element to the additional schema.
			int comparedCount = Math.min(itemsSchemas.size(), arrayItems.size());
			for (int i = 0; i < comparedCount; ++i) {
				Schema itemsSchema = itemsSchemas.get(i);
				getValidator().validate(valueDesc.getValueOwnerDescription() + ' ' + MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, i),
										arrayItems.get(i), itemsSchema, problems);
			}
			// With no additional schema, elements past the schema list were already reported above
			// and are not validated individually.
			if (additionalItemsSchema != null) {
				for (int i = comparedCount; i < arrayItems.size(); ++i) {
					getValidator().validate(valueDesc.getValueOwnerDescription() + ' ' + MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, i),
											arrayItems.get(i), additionalItemsSchema, problems);
				}
			}
		}
	}
}
