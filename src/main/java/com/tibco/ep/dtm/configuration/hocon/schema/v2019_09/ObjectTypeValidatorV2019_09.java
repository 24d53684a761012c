/*
 * Checks a configuration object against the object keywords added in JSON Schema 2019-09, after
 * running the draft-07 object checks from the base class. validate checks its arguments and calls
 * the superclass. Then, only when the value can be wrapped as an object descriptor, it runs three
 * checks in a fixed order: dependentSchemas, dependentRequired and unevaluatedProperties. Each
 * check reads its keyword from the schema and adds to the caller's problem list rather than
 * throwing, using the shared 2019-09 specification INSTANCE to build messages. Only
 * unevaluatedProperties yields a warning; it reports the keyword as unsupported without checking
 * the value against it.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.ObjectTypeValidatorDraft07;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * JSON Schema 2019-09-specific object type validator.
 */
class ObjectTypeValidatorV2019_09 extends ObjectTypeValidatorDraft07
{

    /**
     * Problems from the base class and from the three 2019-09 checks all go into the same list, so
     * callers see the draft-07 results first, followed by dependentSchemas, dependentRequired and
     * then unevaluatedProperties results.
     */
    @Override
    public void validate( final Schema schema,
                                    final Validator validator,
                                    final String valueOwnerDesc,
                                    final ConfigValue configValue,
                                    final ValidationProblemList problems )
    {
        // Four arguments are asserted here. valueOwnerDesc is not asserted: it is only passed on
        // as descriptive text to the log call, the base class and the descriptor factory.
        BasicUtils.assertNotNull( "schema",
                                  schema );
        BasicUtils.assertNotNull( "validator",
                                  validator );
        BasicUtils.assertNotNull( "configValue",
                                  configValue );
        BasicUtils.assertNotNull( "problems",
                                  problems );

        // The origin description is read from configValue, so this call must come after the
        // configValue assertion above.
        getLogger().trace( "validating \"{}\" at {} as object",
                           valueOwnerDesc,
                           configValue.origin().description() );

        // First, the versioned/more general stuff.

        super.validate( schema,
                        validator,
                        valueOwnerDesc,
                        configValue,
                        problems );

        // And just a few schema/version-specific constraints.

        final ValueDescriptor<ConfigObject> valueDesc =
                ValueDescriptorFactory.asConfigObject( valueOwnerDesc,
                                                       configValue );

        // The 2019-09 checks run only when the value could be wrapped as an object descriptor.
        // When the descriptor is null they are skipped and only the base class's results stand.
        if( valueDesc != null )
        {
            // The three checks do not depend on each other's results. Their order only sets the
            // order in which problems appear in the list.
            validateObjectDependentSchemas( schema,
                                            validator,
                                            valueDesc,
                                            problems );
            validateObjectDependentRequired( schema,
                                             validator,
                                             valueDesc,
                                             problems );
            validateObjectUnevaluatedProperties( schema,
                                                 validator,
                                                 valueDesc,
                                                 problems );
        }

    }

    /**
     * Validate {@code object} properties against {@code dependentSchemas}.
     *
     * @param validator
     *            The validator actually doing the validation. Cannot be {@code null}.
     *
     * @param schema
     *            The schema being used. Cannot be {@code null}.
     *
     * @param valueDesc
     *            The value being tested, including its source description. Cannot be {@code null}.
     *
     * @param problems
     *            The list for any problems encountered. Cannot be {@code null}.
     */
    private void validateObjectDependentSchemas( final Schema schema,
                                                 final Validator validator,
                                                 final ValueDescriptor<ConfigObject> valueDesc,
                                                 final ValidationProblemList problems )
    {
        // Each trigger key from the schema is looked up in this instance object.
        final ConfigObject obj = valueDesc.getValue();

        // Builds a map from each trigger property name to its subschema, using the applicator
        // helper and the validator's schema loader to turn the dependentSchemas value into Schema
        // objects. An empty map makes the loop below do nothing.
        final Map<String, Schema> dependentSchemas =
                ApplicatorHelpers.createSchemaAssocForApplicatorPropertyValue( JSONSchemaSpecificationV2019_09.INSTANCE,
                                                                               validator.getSchemaLoader(),
                                                                               schema,
                                                                               JSONSchemaSpecificationV2019_09.PROP_DEPENDENT_SCHEMAS );

        for( Map.Entry<String, Schema> ent : dependentSchemas.entrySet() )
        {
            final String dependentKey = ent.getKey();
            final Schema dependentSchema = ent.getValue();

            // Only trigger keys present in the instance take effect. With dependentSchemas {"a":
            // S}, the instance {"a": 1, "b": 2} is checked against S, while {"b": 2} skips S
            // entirely.
            if( obj.containsKey( dependentKey ) )
            {
                // Validate against the schema.

                final ValidationProblemList additionalProblems = new ValidationProblemList();

                // The whole object is validated again, not just the trigger property's value.
                // Results go into a fresh list so their errors can be tested on their own before
                // being merged.
                validator.validate( valueDesc.getValueOwnerDescription(),
                                    obj,
                                    dependentSchema,
                                    additionalProblems );
                // Only errors cause a report. If the subschema produced nothing but warnings, the
                // local list is dropped and those warnings never reach the caller.
                if( additionalProblems.hasErrors() )
                {
                    // Builds a descriptor naming the trigger key within its owner, using the
                    // object's origin. The message then points at the key that pulled in the
                    // subschema rather than at the object as a whole.
                    final ValueDescriptor<String> dependentKeyDesc =
                            ValueDescriptorFactory.asString( valueDesc.getValueOwnerDescription(),
                                                             dependentKey,
                                                             valueDesc.getOrigin() );
                    // A summary error naming the owner and trigger key is added first. The
                    // subschema's own detailed problems follow it.
                    problems.add( new ValidationProblem( SeverityLevel.Error,
                                                         ProblemType.ObjectConditionalValidationFailure,
                                                         valueDesc.getOrigin(),
                                                         JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage( schema.asConfigObject(),
                                                                                                                      ProblemType.ObjectConditionalValidationFailure,
                                                                                                                      dependentKeyDesc
                                                                                                                              .getValueOwnerDescription(),
                                                                                                                      dependentKeyDesc
                                                                                                                              .getDescription(),
                                                                                                                      MessageFormat.format( SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_CONDITIONAL_VALIDATION_FAILURE,
                                                                                                                                            valueDesc
                                                                                                                                                    .getValueOwnerDescription(),
                                                                                                                                            dependentKey ) ) ) );
                    // The detailed problems are appended after the summary, so readers see the
                    // conditional failure before its causes.
                    problems.addAll( additionalProblems );
                }
            }

        }
    }


    /**
     * Validate {@code object} properties against {@code dependentRequired}.
     *
     * @param validator
     *            The validator actually doing the validation. Cannot be {@code null}.
     *
     * @param schema
     *            The schema being used. Cannot be {@code null}.
     *
     * @param valueDesc
     *            The value being tested, including its source description. Cannot be {@code null}.
     *
     * @param problems
     *            The list for any problems encountered. Cannot be {@code null}.
     */
    private void validateObjectDependentRequired( final Schema schema,
                                                  final Validator validator,
                                                  final ValueDescriptor<ConfigObject> valueDesc,
                                                  final ValidationProblemList problems )
    {
        // dependentRequired is read straight from the schema's config object rather than through
        // the applicator helper. Its values are lists of property names, not subschemas.
        final ConfigObject obj = valueDesc.getValue();

        // Assigned inside the condition below. It stays unused when the schema has no
        // dependentRequired keyword.
        final ConfigValue cv;
        // Holds the dependentRequired value viewed as an object. Assigned only when cv is present.
        final ValueDescriptor<ConfigObject> dependenciesObjectDesc;

        // dependentRequired isn't a required property!

        if( ( cv =
                schema.asConfigObject()
                        .get( JSONSchemaSpecificationV2019_09.PROP_DEPENDENT_REQUIRED ) ) != null )
        {
            // If dependentRequired is present but cannot be viewed as an object, the whole check
            // is skipped without reporting a problem.
            if( ( dependenciesObjectDesc =
                    ValueDescriptorFactory.asConfigObject( JSONSchemaSpecificationV2019_09.PROP_DEPENDENT_REQUIRED,
                                                           cv ) ) != null )
            {
                // Each entry maps a trigger property name to the names that must accompany it.
                for( Map.Entry<String, ConfigValue> ent : dependenciesObjectDesc.getValue()
                        .entrySet() )
                {
                    // The trigger name is tested against the instance object below.
                    final String dependentKey = ent.getKey();
                    // Assigned in the condition below. Holds the entry's value as a list of
                    // required names.
                    final ValueDescriptor<List<String>> stringListDesc;

                    // Entries whose value cannot be read as a string list are skipped silently.
                    // Other entries are still processed.
                    if( ( stringListDesc =
                            ValueDescriptorFactory.asStringList( dependentKey,
                                                                 ent.getValue() ) ) != null )
                    {
                        // Only if the dependent property is present do we require the "other"
                        // properties...

                        if( obj.containsKey( dependentKey ) )
                        {
                            // Every missing name gives its own error. With dependentRequired {"a":
                            // ["b", "c"]}, the instance {"a": 1} gets two errors, one for b and
                            // one for c. The instance {"a": 1, "b": 2} gets one, for c. The
                            // instance {"b": 2} gets none because a is absent.
                            for( String mustBePresent : stringListDesc.getValue() )
                            {
                                // A listed name that is present passes, whatever its value.
                                if( !obj.containsKey( mustBePresent ) )
                                {
                                    // The descriptor for the trigger key is rebuilt for each
                                    // missing name, with the same owner, key and origin each time.
                                    final ValueDescriptor<String> dependentKeyDesc =
                                            ValueDescriptorFactory.asString( valueDesc.getValueOwnerDescription(),
                                                                             dependentKey,
                                                                             valueDesc.getOrigin() );
                                    // The message carries the owner description, the trigger key
                                    // and the missing name, so each error identifies exactly which
                                    // companion property is absent.
                                    problems.add( new ValidationProblem( SeverityLevel.Error,
                                                                         ProblemType.ObjectMissingRequiredDependentProperty,
                                                                         valueDesc.getOrigin(),
                                                                         JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage( schema.asConfigObject(),
                                                                                                                                      ProblemType.ObjectMissingRequiredDependentProperty,
                                                                                                                                      dependentKeyDesc
                                                                                                                                              .getValueOwnerDescription(),
                                                                                                                                      dependentKeyDesc
                                                                                                                                              .getDescription(),
                                                                                                                                      MessageFormat.format( SchemaMessageBundle.OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY,
                                                                                                                                                            valueDesc
                                                                                                                                                                    .getValueOwnerDescription(),
                                                                                                                                                            dependentKey,
                                                                                                                                                            mustBePresent ) ) ) );
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Validate {@code unevaluatedProperties}.
     *
     * @param validator
     *            The validator actually doing the validation. Cannot be {@code null}.
     *
     * @param schema
     *            The schema being used. Cannot be {@code null}.
     *
     * @param valueDesc
     *            The value being tested, including its source description. Cannot be {@code null}.
     *
     * @param problems
     *            The list for any problems encountered. Cannot be {@code null}.
     */
    private void validateObjectUnevaluatedProperties( final Schema schema,
                                                      final Validator validator,
                                                      final ValueDescriptor<ConfigObject> valueDesc,
                                                      final ValidationProblemList problems )
    {
        // Currently we just report the fact that we don't support this.

        final Schema unevaluatedPropertiesSchema =
                ApplicatorHelpers.createSchemaForApplicatorPropertyValue( JSONSchemaSpecificationV2019_09.INSTANCE,
                                                                          validator.getSchemaLoader(),
                                                                          schema,
                                                                          JSONSchemaSpecificationV2019_09.PROP_UNEVALUATED_PROPERTIES );

        // A non-null result means the schema uses unevaluatedProperties. The instance is never
        // checked against that subschema, so objects pass this keyword whatever they contain.
        if( unevaluatedPropertiesSchema != null )
        {
            // Reported as a warning of type UnsupportedSpecFeature rather than an error. Callers
            // that stop only on errors will go on, with the keyword having had no effect on
            // validation.
            problems.add( new ValidationProblem( SeverityLevel.Warning,
                                                 ProblemType.UnsupportedSpecFeature,
                                                 valueDesc.getOrigin(),
                                                 JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage( schema.asConfigObject(),
                                                                                                              ProblemType.UnsupportedSpecFeature,
                                                                                                              valueDesc
                                                                                                                      .getValueOwnerDescription(),
                                                                                                              valueDesc
                                                                                                                      .getDescription(),
                                                                                                              MessageFormat.format( SchemaMessageBundle.UNSUPPORTED_SPEC_FEATURE,
                                                                                                                                    valueDesc
                                                                                                                                            .getValueOwnerDescription(),
                                                                                                                                    valueDesc
                                                                                                                                            .getDescription(),
                                                                                                                                    SchemaMessageBundle.SCHEMA_FEATURE_UNEVALUATED_PROPERTIES ) ) ) );
        }
    }

}
