package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates arrays against items, additionalItems, minItems, maxItems and uniqueItems, after the
 * base type checks.
 */
public class ArrayTypeValidatorDraft04 extends TypeValidator {

	ArrayTypeValidatorDraft04() {
		this( new BaseTypeValidatorDraft04() );
	}
	
	protected ArrayTypeValidatorDraft04( BaseTypeValidatorDraft04 baseTypeValidator ) {
		super( new TypeValidator[] { baseTypeValidator } );
		BasicUtils.assertNotNull( "baseTypeValidator", baseTypeValidator );
	}
	
	@Override
	public boolean isValidInstance( ConfigValue configValue ) {
		BasicUtils.assertNotNull( "configValue", configValue );
		ValidationProblemList problems = new ValidationProblemList();
		// The conversion writes to a scratch problem list, so the owner description can be null.
		// Any error means the value is not an array.
		ValueDescriptorFactory.asConfigValueList( null, configValue, problems );
		return problems.getErrorCount() == 0;
	}

	@Override
	public void validate( Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, 
							ValidationProblemList problems ) {
		BasicUtils.assertNotNull( "schema", schema );
		BasicUtils.assertNotNull( "validator", validator );
		BasicUtils.assertNotNull( "configValue", configValue );
		BasicUtils.assertNotNull( "problems", problems );
		
		getLogger().trace( "validating \"{}\" at {} as array", valueOwnerDesc, configValue.origin().description() );
		// Base checks run and record problems even when the value then fails to convert. In that
		// case no item checks run.
		super.validate( schema, validator, valueOwnerDesc, configValue, problems );
		ValueDescriptor<List<ConfigValue>> valueDesc = ValueDescriptorFactory.asConfigValueList( valueOwnerDesc, configValue, problems );
		if( valueDesc != null ) {
			validateArrayItems( schema, validator, valueDesc, problems );
		}
	}

	private void validateArrayItems( Schema schema, Validator validator, ValueDescriptor<List<ConfigValue>> valueDesc, 
										ValidationProblemList problems ) {

		List<ConfigValue> arrayItems = valueDesc.getValue();

		ArrayPropertiesHandlerDraft04.ItemsResult result = new ArrayPropertiesHandlerDraft04( validator.getSchemaLoader() ).handleProperty( schema );
		List<Schema> itemsSchemas = result.getItemsSchemas();
		Schema additionalItemsSchema = result.getAdditionalItemsSchema();
		// Widened to long for comparison. -1 still means no limit.
		long maxItems = result.getMaxItems();
		long minItems = result.getMinItems();
		boolean uniqueItems = result.isUniqueItems();

		// "maxItems" validation		
		if( maxItems != -1L && valueDesc.getValue().size() > maxItems ) {
			// Size, uniqueness and per-item checks are independent, so one array can collect
			// several errors.
			problems.add(
				new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.ArrayTooBig,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
						schema.asConfigObject(),
						ValidationProblem.ProblemType.ArrayTooBig,
						valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(),
						MessageFormat.format(
							SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_BIG, 
							valueDesc.getValueOwnerDescription(),
							maxItems
						)
					)
				)
			);
		}

		// "minItems" validation				
		if( minItems != -1L && valueDesc.getValue().size() < minItems ) {
			problems.add(
				new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.ArrayTooSmall,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
						schema.asConfigObject(),
						ValidationProblem.ProblemType.ArrayTooSmall,
						valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(),
						MessageFormat.format(
							SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_TOO_SMALL, 
							valueDesc.getValueOwnerDescription(),
							minItems
						)
					)
				)
			);
		}
		
		// "uniqueItems" validation
		if( uniqueItems ) {
			// Duplicates are found by equality of the unwrapped Java values. For example, [1, 2,
			// 1] gives a set of 2 against 3 members and yields one error, however many repeats
			// there are.
			Set<Object> check = new HashSet<Object>();
			for( ConfigValue member : valueDesc.getValue() ) {
				check.add( member.unwrapped() );
			}
			if( check.size() != valueDesc.getValue().size() ) {
				problems.add(
					new ValidationProblem(
						ValidationProblem.SeverityLevel.Error,
						ValidationProblem.ProblemType.ArrayElementsNotUnique,
						valueDesc.getOrigin(),
						JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
							schema.asConfigObject(),
							ValidationProblem.ProblemType.ArrayElementsNotUnique,
							valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(),
							MessageFormat.format(
								SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_ELEMENTS_NOT_UNIQUE, 
								valueDesc.getValueOwnerDescription()
							)
						)
					)
				);
			}			
		}
		
		// Check that the array doesn't contain more items than the schema has item schemas. This is only
		// allowed if there is an additionalItemsSchema.
		if( itemsSchemas.size() > 1 && additionalItemsSchema == null && arrayItems.size() > itemsSchemas.size() ) {
			// This schema has no "additionalItemsSchema" and the value array has more elements than the number of item schemas
			// i.e., there are too many array elements. Create a validation error; the remaining elements are not validated.
			problems.add(
				new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.ArrayNoAdditionalItemSchema,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
						schema.asConfigObject(),
						ValidationProblem.ProblemType.ArrayNoAdditionalItemSchema,
						valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(),
						MessageFormat.format(
							SchemaMessageBundle.ARRAY_TYPE_VALIDATOR_ARRAY_NO_ADDITIONAL_ITEMS_SCHEMA, 
							valueDesc.getValueOwnerDescription()
						)
					)
				)
			);
		}
		
		// Now validate against the item schemas.
		if( itemsSchemas.size() == 1 ) {
			// If the schema only contains a single "items" schema then it is applied
			// to every item in the array.
			// (Note this is "true" for JSON Schema draft-4, draft-6 and draft-7)

			Schema itemSchema = itemsSchemas.get( 0 );
			// This is the zero-based position placed in each member's description, so problems
			// name the element.
			int n = 0;
			for( ConfigValue member : arrayItems ) {
				validator.validate(
						valueDesc.getValueOwnerDescription() + " " + MessageFormat.format( SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, n ),
						member,
						itemSchema,
						problems
					);
				++n;
			}

		} else {
			// The JSON schema was written with a list of sub-schemas as "items". In this case the sub-schemas are
			// to be applied to the items in the JSON array one-to-one in the same order they are specified within
			// the "items" attribute. If an array item does not have a corresponding schema then it is valid if the
			// schema (i.e. this schema) contains an additional item schema. Otherwise it is invalid.
			// (Note this is "false" for JSON Schema draft-2019-09 and later)
			
			// Validate a one-to-one set of array elements with their corresponding sub-schema
			int n = Math.min( itemsSchemas.size(), arrayItems.size() );
			for( int i = 0; i < n; ++i ) {
				Schema itemsSchema = itemsSchemas.get( i );
				validator.validate(
								valueDesc.getValueOwnerDescription() + " "
									+ MessageFormat.format( SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, i ),
					arrayItems.get( i ),
					itemsSchema,
					problems
				);
			}
			
			// If there is an additional item schema, validate any array items past the item schema list.
			// Otherwise, it is invalid if there were more array elements than the schema contained item schemas 
			// (note this check can be skipped if the schema contains an additional item schema).
			if( additionalItemsSchema != null ) {
				// Starts at the first element with no paired schema. It does nothing when the
				// array is no longer than the items list.
				for( int i = n; i < arrayItems.size(); ++i ) {
					validator.validate(
						valueDesc.getValueOwnerDescription() + " "
							+ MessageFormat.format( SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, i ),
							arrayItems.get( i ),
						additionalItemsSchema,
						problems
					);
				}
			}
		}
	}
}
