/*
 * Checks a HOCON value against a draft-04 JSON Schema object type. validate runs the base type
 * checks first, then converts the value to a ConfigObject. If that works, it checks the
 * dependencies keyword and then the property keywords: size limits, keys that are not allowed,
 * per-key child validation and required keys. Every problem is added to the caller's list, and
 * child values are validated by calling back into the Validator, which recurses. isValidInstance
 * only tests whether the value converts to an object.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectTypeValidatorDraft04 extends TypeValidator
{
	/**
	 * The package-private default supplies a new base type validator, so object checks always run
	 * after the base checks.
	 */
	ObjectTypeValidatorDraft04()
	{
		this(new BaseTypeValidatorDraft04());
	}
	
	protected ObjectTypeValidatorDraft04(BaseTypeValidatorDraft04 baseTypeValidator)
	{
		// The base validator becomes the only parent validator that super.validate runs. Java
		// requires super to come first, so the null check can only run after the array is built.
		super(new TypeValidator[] { baseTypeValidator });
		
		BasicUtils.assertNotNull("baseTypeValidator",baseTypeValidator);
	}
	
	@Override
	public boolean isValidInstance(ConfigValue configValue)
	{
		BasicUtils.assertNotNull("configValue",configValue);
		
		// The problem list is local and thrown away. Only whether the conversion recorded an error
		// matters, so no owner description is passed.
		ValidationProblemList problems = new ValidationProblemList();
		ValueDescriptorFactory.asConfigObject(null,configValue,problems);
		return problems.getErrorCount()==0;
	}
	
	@Override
	public void validate(Schema schema,Validator validator,String valueOwnerDesc,ConfigValue configValue,ValidationProblemList problems)
	{
		BasicUtils.assertNotNull("schema",schema);
		BasicUtils.assertNotNull("validator",validator);
		BasicUtils.assertNotNull("configValue",configValue);
		BasicUtils.assertNotNull("problems",problems);
		
		getLogger().trace("validating \"{}\" at {} as object",valueOwnerDesc,configValue.origin().description());
		
		//do the base type stuff
		super.validate(schema,validator,valueOwnerDesc,configValue,problems);
		
		// When the value is not an object this yields null and both object-specific passes are
		// skipped, leaving any problem the conversion reported.
		ValueDescriptor<ConfigObject> valueDesc = ValueDescriptorFactory.asConfigObject(valueOwnerDesc,configValue,problems);
		if(valueDesc!=null)
		{
			// Dependency problems are added before property problems, so they come first in the
			// list.
			validateObjectDependencies(schema,validator,valueDesc,problems);
			validateObjectProperties(schema, validator, valueDesc, problems);
		}
	}
	
	/**
	 * Handles both draft-04 forms of dependencies: a key mapped to a schema, where the whole
	 * object must match that schema, and a key mapped to a list of names, all of which must be
	 * present.
	 */
	private void validateObjectDependencies(Schema schema,Validator validator,ValueDescriptor<ConfigObject> valueDesc,ValidationProblemList problems)
	{
		ConfigObject obj = valueDesc.getValue();
		
		//create schemas for nested validation
		Map<String,Schema> dependencySchemas = ApplicatorHelpers.createSchemaAssocForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE,validator.getSchemaLoader(),schema,"dependencies");
		
		//for each schema-dependent property
		for(Entry<String,Schema> ent :dependencySchemas.entrySet())
		{
			String dependentKey = ent.getKey();
			Schema dependentSchema = ent.getValue();
			
			// Only applies when the trigger key is in the object. For example, with dependencies
			// {a: {required: [b]}} and the object {a: 1}, the whole object is validated against
			// {required: [b]}.
			if(obj.containsKey(dependentKey))
			{
				//validate the object against the schema
				ValidationProblemList additionalProblems = new ValidationProblemList();
				// Nested problems are gathered apart so that a summary error naming the trigger
				// key can be placed ahead of them. If there are no errors, any warnings from the
				// nested run are dropped.
				validator.validate(valueDesc.getValueOwnerDescription(), obj, dependentSchema, additionalProblems);
				if(additionalProblems.hasErrors())
				{
					//failed to validate the object against the schema
					ValueDescriptor<String> dependentKeyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(),dependentKey,valueDesc.getOrigin());
					problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectConditionalValidationFailure,valueDesc.getOrigin(),JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectConditionalValidationFailure,dependentKeyDesc.getValueOwnerDescription(),dependentKeyDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_CONDITIONAL_VALIDATION_FAILURE,valueDesc.getValueOwnerDescription(),dependentKey))));
					problems.addAll(additionalProblems);
				}
			}
		}
		
		//create list of property dependencies
		ConfigValue cv;
		ValueDescriptor<ConfigObject> dependenciesObjectDesc;
		// A second pass over the raw dependencies object. Entries whose value does not convert to
		// a string list, such as the schema-valued ones handled above, are skipped here.
		if(((cv = schema.asConfigObject().get("dependencies")) != null)
		&& ((dependenciesObjectDesc = ValueDescriptorFactory.asConfigObject("dependencies", cv)) != null))
		{
			for(Entry<String,ConfigValue> ent : dependenciesObjectDesc.getValue().entrySet())
			{
				ValueDescriptor<List<String>> stringListDesc;
				
				String dependentKey = ent.getKey();
				
				if(((stringListDesc = ValueDescriptorFactory.asStringList(dependentKey,ent.getValue())) != null)
				&& obj.containsKey(dependentKey))
				{
					//the key is present in the object under validation, and has a valid value
					for(String mustBePresent : stringListDesc.getValue())
					{
						// Each missing name gives its own error. With dependencies {a: [b, c]} and
						// the object {a: 1, b: 2}, one error is reported, for c.
						if(!obj.containsKey(mustBePresent))
						{
							//the object does not contain the required key
							ValueDescriptor<String> dependentKeyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(),dependentKey,valueDesc.getOrigin());
							problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectMissingRequiredDependentProperty,valueDesc.getOrigin(),JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectMissingRequiredDependentProperty,dependentKeyDesc.getValueOwnerDescription(),dependentKeyDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY,valueDesc.getValueOwnerDescription(),dependentKey,mustBePresent))));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Applies maxProperties, minProperties, additionalProperties, properties, patternProperties
	 * and required, all as parsed by the properties handler.
	 */
	private void validateObjectProperties(Schema schema,Validator validator,ValueDescriptor<ConfigObject> valueDesc,ValidationProblemList problems)
	{
		ConfigObject obj = valueDesc.getValue();
		
		//need to look up properties property, patternProperties property, and additionalProperties property
		ObjectPropertiesHandlerDraft04.PropertiesResult result
		= new ObjectPropertiesHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
		Map<String,Schema> propertiesSchemas = result.getPropertiesSchemas();
		Map<String,Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
		Map<String,Pattern> compiledPatterns = result.getCompiledPatterns();
		Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();
		List<String> requiredProperties = result.getRequiredProperties();
		// A value of -1 means the keyword is absent, which is why the checks below skip it.
		int maxProperties = result.getMaxProperties();
		int minProperties = result.getMinProperties();
		
		//maxProperties
		if(maxProperties!=-1)
		{
			// Size counts only top-level keys. With maxProperties 2 and three keys, one error is
			// reported.
			if(valueDesc.getValue().size()>maxProperties)
			{
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectTooManyProperties,valueDesc.getOrigin(),JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectTooManyProperties,valueDesc.getValueOwnerDescription(),valueDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_MANY_PROPERTIES,valueDesc.getValueOwnerDescription(),maxProperties))));
			}
		}
		
		//minProperties
		if(minProperties!=-1)
		{
			if(valueDesc.getValue().size()<minProperties)
			{
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectTooFewProperties,valueDesc.getOrigin(),JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectTooFewProperties,valueDesc.getValueOwnerDescription(),valueDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_FEW_PROPERTIES,valueDesc.getValueOwnerDescription(),minProperties))));
			}
		}
		
		//additionalProperties property
		if(additionalPropertiesSchema==null)
		{
			//null schema means no properties outside of those enumerated in the properties and pattern properties are allowed
			//so we need to check that there are no additional properties
			
			//first get the keys for the child object and remove any that are in the properties keyset
			Map<String,ConfigValue> objectProperties = new HashMap<>(obj);
			// The copy lets keys be removed without changing the object being validated. After
			// this, only keys not listed in properties remain.
			objectProperties.keySet().removeAll(propertiesSchemas.keySet());
			
			//now remove any properties that match patterns
			for(String patternStr : patternPropertiesSchemas.keySet())
			{
				// find() matches anywhere in the key, so the pattern "ab" removes the key "xaby".
				// A key matched by one pattern is already gone when later patterns run.
				for(Iterator<String> i = objectProperties.keySet().iterator();i.hasNext();)
				{
					String objectProperty = i.next();
					Matcher m = compiledPatterns.get(patternStr).matcher(objectProperty);
					if(m.find())
					{
						//matched property pattern, remove objectProperty
						i.remove();
					}
				}
			}
			
			//now iterate over what's left and create error for each
			for(Entry<String,ConfigValue> ent : objectProperties.entrySet())
			{
				// The error points at the offending value's own position, not at the enclosing
				// object.
				ValidatorOrigin invalidPropOrigin = new ValidatorOrigin(ent.getValue().origin());
				ValueDescriptor<String> invalidPropDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), ent.getKey(), invalidPropOrigin);
				
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectInvalidProperty,invalidPropOrigin,JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectInvalidProperty,invalidPropDesc.getValueOwnerDescription(),invalidPropDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_INVALID_PROPERTY,ent.getKey(),valueDesc.getValueOwnerDescription()))));
			}
		}
		
		//now iterate over properties and validate
		for(Entry<String,ConfigValue> objEnt : obj.entrySet())
		{
			// A set, so a schema that is equal to one already added is applied once, not twice.
			Set<Schema> childSchemasToValidateAgainst = new HashSet<Schema>();
			
			//see if the property has a corresponding type schema
			Schema propertySchema = propertiesSchemas.get(objEnt.getKey());
			if(propertySchema!=null)
			{
				childSchemasToValidateAgainst.add(propertySchema);
			}
			
			//see if the property matches any patterns
			for(Entry<String,Schema> ent : patternPropertiesSchemas.entrySet())
			{
				// A key may match several patterns. It is validated against each matching schema
				// as well as its properties schema.
				Matcher m = compiledPatterns.get(ent.getKey()).matcher(objEnt.getKey());
				if(m.find())
				{
					childSchemasToValidateAgainst.add(ent.getValue());
				}
			}
			
			//if there are no property and no pattern matches and there is an additionalProperties schema then add it to the set
			if(childSchemasToValidateAgainst.size()==0 && additionalPropertiesSchema!=null)
			{
				// additionalProperties only covers keys that matched neither properties nor any
				// pattern. When it is null, those keys were already reported above and get no
				// child validation.
				childSchemasToValidateAgainst.add(additionalPropertiesSchema);
			}
			
			//now validate the object property against each schema
			for(Schema childSchema : childSchemasToValidateAgainst)
			{
				// Child problems go straight into the shared list, with the key as the owner
				// description.
				validator.validate(objEnt.getKey(), objEnt.getValue(), childSchema, problems);
			}
		}
		
		//required property
		for(String required : requiredProperties)
		{
			// hasPath reads the name as a HOCON path, so "a.b" is looked up as key b inside a. A
			// key whose value is null also counts as missing here, unlike the containsKey checks
			// used for dependencies.
			if(!valueDesc.getValue().toConfig().hasPath(required))
			{
				ValueDescriptor<String> missingPropertyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(),required,valueDesc.getOrigin());
				problems.add(new ValidationProblem(SeverityLevel.Error,ProblemType.ObjectMissingRequiredProperty,valueDesc.getOrigin(),JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),ProblemType.ObjectMissingRequiredProperty,missingPropertyDesc.getValueOwnerDescription(),missingPropertyDesc.getDescription(),MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_PROPERTY,valueDesc.getValueOwnerDescription(),required))));
			}
		}
	}
}
