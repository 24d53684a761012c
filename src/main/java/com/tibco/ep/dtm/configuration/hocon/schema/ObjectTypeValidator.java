/*
 * Validates a HOCON config value as an object against the schema's dependency,
 * conditional-dependency, property-count and property keywords, then runs the base-class
 * validation. After converting the value to a ConfigObject, each keyword check appends Error
 * problems to one shared list. Nested checks call back into the shared Validator with child or
 * derived schemas, so problems from any depth land in the same list. The exceptions are trial
 * validations, which collect into scratch lists that are inspected and then discarded or merged. A
 * keyword whose schema value is absent or of the wrong type is skipped.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Type validator for object types.
 */

class ObjectTypeValidator extends NoTypeValidator
{
  /** Create an ObjectTypeValidator.
   * @param schema The schema to validate against.
   * @param validator The validator.
   */
  ObjectTypeValidator(Schema schema,
                      Validator validator)
  {
    super(schema, validator);
  }

  @Override
  void validate(String valueOwnerDesc,
                ConfigValue configValue,
                ValidationProblemList problems)
  {
    BasicUtils.assertNotNull("configValue", configValue);
    BasicUtils.assertNotNull("problems", problems);

    DEBUG_LOGGER.trace("validating \"{}\" at {} as object",
                       valueOwnerDesc,
                       configValue.origin().description());

    // A null result means the value is not an object, and every object-specific check is skipped.
    ValueDescriptor<ConfigObject> valueDesc = ValueDescriptorFactory.asConfigObject(valueOwnerDesc, configValue, getSchema(), problems);
    // Every check adds to the same list, so the order of calls only decides the order in which
    // problems appear.
    if (valueDesc != null) {
      validateObjectConditionalDependencies(valueDesc, problems);
      validateObjectDependencies(valueDesc, problems);
      validateObjectMaxProperties(valueDesc, problems);
      validateObjectMinProperties(valueDesc, problems);
      validateObjectProperties(valueDesc, problems);
    }

    // The base-class validation runs even when the value was not an object.
    super.validate(valueOwnerDesc, configValue, problems);
  }

  private void validateObjectMaxProperties(ValueDescriptor<ConfigObject> valueDesc,
                                           ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<Long> maxDesc;
    // maxProperties is read as a Long and compared with the number of top-level keys. With 3 keys
    // and a maximum of 2, one ObjectTooManyProperties problem is added.
    if (((cv = getSchema().asConfigObject().get(Schema.Property.MAX_PROPERTIES.toString())) != null) &&
        ((maxDesc = ValueDescriptorFactory.asLong(Schema.Property.MAX_PROPERTIES.toString(), cv)) != null))
    {
      if (valueDesc.getValue().size() > maxDesc.getValue())
      {
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.ObjectTooManyProperties,
          valueDesc.getOrigin(),
          createErrorMessage(valueDesc,
                             ValidationProblem.ProblemType.ObjectTooManyProperties,
                             MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_MANY_PROPERTIES,
                                                    valueDesc.getValueOwnerDescription(),
                                                    maxDesc.getValue()))));
      }
    }
  }

  private void validateObjectMinProperties(ValueDescriptor<ConfigObject> valueDesc,
                                           ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<Long> minDesc;
    if (((cv = getSchema().asConfigObject().get(Schema.Property.MIN_PROPERTIES.toString())) != null) &&
        ((minDesc = ValueDescriptorFactory.asLong(Schema.Property.MIN_PROPERTIES.toString(), cv)) != null))
    {
      // With 1 key and minProperties 2, the object gets one ObjectTooFewProperties problem; an
      // empty object fails any minimum above 0.
      if (valueDesc.getValue().size() < minDesc.getValue())
      {
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.ObjectTooFewProperties,
          valueDesc.getOrigin(),
          createErrorMessage(valueDesc,
                             ValidationProblem.ProblemType.ObjectTooFewProperties,
                             MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_TOO_FEW_PROPERTIES,
                                                    valueDesc.getValueOwnerDescription(),
                                                    minDesc.getValue()))));
      }
    }
  }

  private void validateObjectDependencies(ValueDescriptor<ConfigObject> valueDesc,
                                          ValidationProblemList problems)
  {
    ConfigObject obj = valueDesc.getValue();

    ConfigValue cv;
    ValueDescriptor<ConfigObject> dependenciesObjectDesc;
    // Each entry under dependencies is keyed by a property name. Its value is either an object,
    // treated as a schema dependency, or a list of strings, treated as a property dependency.
    if (((cv = getSchema().asConfigObject().get(Schema.Property.DEPENDENCIES.toString())) != null) &&
        ((dependenciesObjectDesc = ValueDescriptorFactory.asConfigObject(Schema.Property.DEPENDENCIES.toString(), cv)) != null))
    {
      for (Map.Entry<String, ConfigValue> ent : dependenciesObjectDesc.getValue().entrySet()) {
        String dependentKey = ent.getKey();

        ValueDescriptor<ConfigObject> objectDesc;
        // An object value is tried first, and only a non-object falls through to the string-list
        // form, so the two forms never both apply to one entry.
        if ((objectDesc = ValueDescriptorFactory.asConfigObject(dependentKey, ent.getValue())) != null)
        {
          // Schema dependencies

          if (obj.containsKey(dependentKey))
          {
            // The dependent schema takes this schema as its parent and a description such as
            // dependencies[key], built with the {0}[{1}] format.
            Schema dependentSchema = new Schema(objectDesc.getValue(),
                                                getSchema(),
                                                MessageFormat.format("{0}[{1}]",
                                                                     Schema.Property.DEPENDENCIES.toString(),
                                                                     dependentKey));

            // Any problems with this schema will navigate back to this location, so any problems
            // should be added to the reported problem list

            ValidationProblemList additionalProblems = new ValidationProblemList();
            // The whole object, not just the triggering property, is checked against the dependent
            // schema. Problems go to a separate list first so that a summary problem can precede
            // them.
            getValidator().validate(valueDesc.getValueOwnerDescription(),
                                    obj,
                                    dependentSchema,
                                    additionalProblems);
            // Only errors cause anything to be reported; if the separate list holds no errors,
            // everything in it, including non-error problems, is dropped.
            if (additionalProblems.hasErrors())
            {
              ValueDescriptor<String> dependentKeyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), dependentKey, valueDesc.getOrigin());
              problems.add(new ValidationProblem(
                ValidationProblem.SeverityLevel.Error,
                ValidationProblem.ProblemType.ObjectConditionalValidationFailure,
                valueDesc.getOrigin(),
                createErrorMessage(dependentKeyDesc,
                                   ValidationProblem.ProblemType.ObjectConditionalValidationFailure,
                                   MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_CONDITIONAL_VALIDATION_FAILURE,
                                                          valueDesc.getValueOwnerDescription(),
                                                          dependentKey))));
              // The detailed problems are appended after the summary that names the triggering
              // key.
              problems.addAll(additionalProblems);
            }
          }
        }
        else {
          // Property dependencies

          ValueDescriptor<List<String>> stringListDesc;
          // A property dependency applies only when its triggering key is present. For
          // dependencies { a = ["b", "c"] } and the object { a = 1, c = 2 }, exactly one problem
          // is reported, for the missing b.
          if (((stringListDesc = ValueDescriptorFactory.asStringList(dependentKey, ent.getValue())) != null) &&
              (obj.containsKey(dependentKey)))
          {
            for (String mustBePresent : stringListDesc.getValue()) {
              // A separate problem is added for each missing name, so two absent dependents
              // produce two problems.
              if (!obj.containsKey(mustBePresent)) {
                ValueDescriptor<String> dependentKeyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), dependentKey, valueDesc.getOrigin());
                problems.add(new ValidationProblem(
                  ValidationProblem.SeverityLevel.Error,
                  ValidationProblem.ProblemType.ObjectMissingRequiredDependentProperty,
                  valueDesc.getOrigin(),
                  createErrorMessage(dependentKeyDesc,
                                     ValidationProblem.ProblemType.ObjectMissingRequiredDependentProperty,
                                     MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY,
                                                            valueDesc.getValueOwnerDescription(),
                                                            dependentKey,
                                                            mustBePresent))));
              }
            }
          }
        }
      }
    }
  }

  private void validateObjectConditionalDependencies(ValueDescriptor<ConfigObject> valueDesc,
                                                     ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<List<ConfigObject>> dependenciesObjectDesc;
    // conditionalDependencies must be a list of objects. Each entry needs an additionalValidation
    // object, plus matches, matches_property, or both; when both are present, both branches run
    // for the same entry.
    if (((cv = getSchema().asConfigObject().get(Schema.Property.CONDITIONAL_DEPENDENCIES.toString())) != null) &&
        ((dependenciesObjectDesc = ValueDescriptorFactory.asConfigObjectList(Schema.Property.CONDITIONAL_DEPENDENCIES.toString(), cv)) != null))
    {
      for (ConfigObject conditionalDependency : dependenciesObjectDesc.getValue()) {
        // validate the additional validation, so we can get the error messages if the matches schema matches or
        // the matches_property name is a match

        cv = conditionalDependency.get(Schema.Property.ADDITIONAL_VALIDATION.toString());
        ValueDescriptor<ConfigObject> additionalValidationDesc;
        // If additionalValidation does not yield an object, neither branch below runs for this
        // entry.
        additionalValidationDesc = ValueDescriptorFactory.asConfigObject(Schema.Property.ADDITIONAL_VALIDATION.toString(), cv);

        ValueDescriptor<ConfigObject> matchesDesc;
        if ((additionalValidationDesc != null) &&
            ((cv = conditionalDependency.get(Schema.Property.MATCHES.toString())) != null) &&
            ((matchesDesc = ValueDescriptorFactory.asConfigObject(Schema.Property.MATCHES.toString(), cv)) != null))
        {
          validateObjectConditionalMatches(valueDesc, problems, matchesDesc, additionalValidationDesc);
        }

        ValueDescriptor<String> matchesPropertyDesc;
        if ((additionalValidationDesc != null) &&
            ((cv = conditionalDependency.get(Schema.Property.MATCHES_PROPERTY.toString())) != null) &&
            ((matchesPropertyDesc = ValueDescriptorFactory.asString(Schema.Property.MATCHES_PROPERTY.toString(), cv, true)) != null))
        {
          validateObjectConditionalMatchesProperty(valueDesc, problems, matchesPropertyDesc, additionalValidationDesc);
        }
      }
    }
  }

  private void validateObjectConditionalMatches(ValueDescriptor<ConfigObject> valueDesc,
                                                ValidationProblemList problems,
                                                ValueDescriptor<ConfigObject> matchesDesc,
                                                ValueDescriptor<ConfigObject> additionalValidationDesc)
  {
    // Conditional dependency matches must be an object that validates against the given schema. If it does, we need
    // to validate that using this schema against this object. We must discard any problems found with the matching.

    ValidationProblemList ignore = new ValidationProblemList();

    Schema matchesSchema = new Schema(matchesDesc.getValue(),
                                      getSchema(),
                                      MessageFormat.format("{0}.{1}", Schema.Property.CONDITIONAL_DEPENDENCIES.toString(), Schema.Property.MATCHES.toString()));

    Schema additionalValidationSchema = new Schema(additionalValidationDesc.getValue(),
                                                   getSchema(),
                                                   MessageFormat.format("{0}.{1}", Schema.Property.CONDITIONAL_DEPENDENCIES.toString(), Schema.Property.ADDITIONAL_VALIDATION.toString()));

    // The object is checked against matches first, and additionalValidation is applied only when
    // that trial produced no errors. Warnings from the trial do not block it.
    getValidator().validate(valueDesc.getValueOwnerDescription(),
                            valueDesc.getValue(),
                            matchesSchema,
                            ignore);
    if (ignore.getErrorCount() == 0) {
      // The additional validation covers the whole object and reports into the caller's list.
      getValidator().validate(valueDesc.getValueOwnerDescription(),
                              valueDesc.getValue(),
                              additionalValidationSchema,
                              problems);
    }
  }

  private void validateObjectConditionalMatchesProperty(ValueDescriptor<ConfigObject> valueDesc,
                                                        ValidationProblemList problems,
                                                        ValueDescriptor<String> matchesPropertyDesc,
                                                        ValueDescriptor<ConfigObject> additionalValidationDesc)
  {
    // Conditional dependency matches_property is a pattern; every property of this object whose key matches it
    // is validated against the additional validation schema.

    Pattern p;
    try {
      // An invalid regular expression aborts validation with an InternalErrorException that cites
      // the pattern's origin, instead of being recorded as a problem.
      p = Pattern.compile(matchesPropertyDesc.getValue());
    }
    catch (Exception e)
    {
      throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_INVALID_MATCHES_PROPERTY_PATTERN, matchesPropertyDesc.getOrigin()),
                                       e);
    }

    Schema additionalValidationSchema = new Schema(additionalValidationDesc.getValue(),
                                                   getSchema(),
                                                   MessageFormat.format("{0}.{1}", Schema.Property.CONDITIONAL_DEPENDENCIES.toString(), Schema.Property.ADDITIONAL_VALIDATION.toString()));

    // Only top-level keys are tested, and matches() requires the whole key to fit: the pattern
    // port.* accepts portA but not myport.
    for (Map.Entry<String, ConfigValue> ent : valueDesc.getValue().entrySet()) {
      if (p.matcher(ent.getKey()).matches()) {
        // Each matching property's value, not the enclosing object, is validated, with the key as
        // its owner description.
        getValidator().validate(ent.getKey(),
                                ent.getValue(),
                                additionalValidationSchema,
                                problems);
      }
    }
  }

  private void validateObjectProperties(ValueDescriptor<ConfigObject> valueDesc,
                                          ValidationProblemList problems)
  {
    ConfigObject obj = valueDesc.getValue();

    PropertiesPropertyHandler.PropertiesResult result = new PropertiesPropertyHandler().handleProperty(getSchema());
    Map<String, Schema> propertiesSchemas = result.getPropertiesSchemas();
    Map<String, Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
    Map<String, Pattern> compiledPatterns = result.getCompiledPatterns();
    Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();
    List<String> requiredProperties = result.getRequiredProperties();

    // When the handler yields no additional-properties schema, any key not covered by an exact
    // name or a pattern is reported as invalid.
    if (additionalPropertiesSchema == null)
    {
      // Extract the keys of the object that do not match any of the propertiesSchemas keys, discarding any that match
      // the pattern in any of the pattern properties

      Map<String, ConfigValue> objectProperties = new HashMap<String, ConfigValue>(obj);
      objectProperties.keySet().removeAll(propertiesSchemas.keySet());
      for (String patternStr : patternPropertiesSchemas.keySet()) {
        Iterator<String> i = objectProperties.keySet().iterator();
        while (i.hasNext())
        {
          String objectProperty = i.next();
          Matcher m = compiledPatterns.get(patternStr).matcher(objectProperty);
          if (m.matches())
          {
            i.remove();
          }
        }
      }

      for (Map.Entry<String, ConfigValue> ent : objectProperties.entrySet())
      {
        // The problem points at the offending value's own origin rather than at the enclosing
        // object.
        ValidatorOrigin invalidPropOrigin = new ValidatorOrigin(ent.getValue().origin());
        ValueDescriptor<String> invalidPropDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), ent.getKey(), invalidPropOrigin);
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.ObjectInvalidProperty,
          invalidPropOrigin,
          createErrorMessage(invalidPropDesc,
                             ValidationProblem.ProblemType.ObjectInvalidProperty,
                             MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_INVALID_PROPERTY,
                                                    ent.getKey(),
                                                    valueDesc.getValueOwnerDescription()))));
      }
    }

    // Unlike navigation, every applicable schema is used here: the exact property schema plus
    // every matching pattern schema, with additional properties only when none of those matched.
    for (Map.Entry<String, ConfigValue> objEnt : obj.entrySet())
    {
      // validate any values on the object that are known as object properties against the relevant
      // schema, pattern, or additionalSchema if defined. What happens if another schema matches too?  We probably want
      // to validate against them as well, as there is no established precedence of how the relevant schema works.

      Set<Schema> childSchemasToValidateAgainst = new HashSet<Schema>();

      Schema propertySchema = propertiesSchemas.get(objEnt.getKey());
      if (propertySchema != null)
      {
        childSchemasToValidateAgainst.add(propertySchema);
      }
      for (Map.Entry<String, Schema> ent : patternPropertiesSchemas.entrySet()) {
        Matcher m = compiledPatterns.get(ent.getKey()).matcher(objEnt.getKey());
        if (m.matches()) {
          childSchemasToValidateAgainst.add(ent.getValue());
        }
      }
      if ((childSchemasToValidateAgainst.size() == 0) && (additionalPropertiesSchema != null)) {
        childSchemasToValidateAgainst.add(additionalPropertiesSchema);
      }

      for (Schema childSchema : childSchemasToValidateAgainst) {
        // Each child is validated with its key as the owner description, adding problems to the
        // shared list.
        getValidator().validate(objEnt.getKey(), objEnt.getValue(), childSchema, problems);
      }
    }

    // hasPath treats the name as a HOCON path expression, so a dotted name such as a.b checks a
    // nested key. A key whose value is null counts as missing.
    for (String required : requiredProperties) {

      // TODO - do we need to handle required being an empty object without a key?

      if (!valueDesc.getValue().toConfig().hasPath(required)) {
        ValueDescriptor<String> missingPropertyDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), required, valueDesc.getOrigin());
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.ObjectMissingRequiredProperty,
          valueDesc.getOrigin(),
          createErrorMessage(missingPropertyDesc,
                             ValidationProblem.ProblemType.ObjectMissingRequiredProperty,
                             MessageFormat.format(SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_PROPERTY,
                                                    valueDesc.getValueOwnerDescription(),
                                                    required))));
      }
    }
  }
}
