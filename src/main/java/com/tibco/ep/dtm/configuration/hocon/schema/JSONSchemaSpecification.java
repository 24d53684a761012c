package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class represent particular versions of the JSON Schema core schema. Each instance of the
 * class encapsulates the state relevant to a particular version of the JSON Schema specification, which
 * is identified by metaschema ID.  There will be a separate subclass of this
 * class for each specification. Instances
 * are not tied to a particular subschema, but need to be aware of how the core schema is structured.
 * An appropriate instance is selected based on the metaschema ID.
 * Selection is done via {@link JSONSchemaSpecificationFactory#getSpecification}, which
 * is driven off the specifications registered with the factory. Thus,
 * concrete subclasses of this class need to be registered with {@link java.util.ServiceLoader} to be found.
 *
 * @see JSONSchemaSpecificationFactory
 */
public abstract class JSONSchemaSpecification {
    /**
     * Abstraction of the kinds of property value schema objects found for applicator properties.
     */
    protected enum ApplicatorPropertySchemaValue {
        /**
         * The property value is a single core schema object.
         */
        SCHEMA,
        /**
         * The property value is an object, and its members are named schemas.
         */
        SCHEMA_ASSOC,
        /**
         * The property value is an array, and its values are schemas.
         */
        SCHEMA_LIST
    }

    /**
     * Information about an applicator property &mdash; its name and the structure of its schema value.
     */
    public static class ApplicatorPropertyInfo {
        private final String propName;
        /**
         * Holds the caller's varargs array as given. An empty array means
         * processApplicatorProperty makes no callbacks for this applicator.
         */
        private final ApplicatorPropertySchemaValue[] applicatorPropertySchemaValues;

        /**
         * constructor.
         *
         * @param propName the name of the applicator
         * @param applicatorPropertySchemaValue the schema value structures which can occur for the applicator
         */
        public ApplicatorPropertyInfo(final String propName,
                                      final ApplicatorPropertySchemaValue... applicatorPropertySchemaValue)
        {
            BasicUtils.assertNotNull("propName", propName);
            this.propName = propName;
            this.applicatorPropertySchemaValues = applicatorPropertySchemaValue;
        }

        /**
         * getter.
         *
         * @return the name of the applicator
         */
        public String getPropName() {
            return propName;
        }

        /**
         * Get an array of the schema value structures which can occur for the subject applicator.
         *
         * @return the schema value structures found for this applicator.
         */
        protected ApplicatorPropertySchemaValue[] getValueSchemaStructures() {
            return this.applicatorPropertySchemaValues;
        }
    }

    @SuppressWarnings("unused")
    /**
     * Core schema common property names.
     */
    public static final String CORE_PROP_ANCHOR = "$anchor",
            CORE_PROP_COMMENT = "$comment",
            CORE_PROP_DEFINITIONS = "definitions",
            CORE_PROP_DEFS = "$defs",
            CORE_PROP_ID = "$id",
            CORE_PROP_RECURSIVE_ANCHOR = "$recursiveAnchor",
            CORE_PROP_RECURSIVE_REF = "$recursiveRef",
            CORE_PROP_REF = "$ref",
            CORE_PROP_TYPE = "type",
            CORE_PROP_SCHEMA = "$schema";

    @SuppressWarnings("unused")
    /**
     * Metadata vocabulary property names.
     */
    public static final String
            METADATA_PROP_DEFAULT = "default",
            METADATA_PROP_DEPRECATED = "deprecated",
            METADATA_PROP_DESCRIPTION = "description",
            METADATA_PROP_EXAMPLES = "examples",
            METADATA_PROP_READ_ONLY = "readOnly",
            METADATA_PROP_TITLE = "title",
            METADATA_PROP_WRITE_ONLY = "writeOnly";

    /**
     * Vendor extended metadata vocabulary property names.
     */
    public static final String
            METADATA_PROP_CONFIG_CLASS_NAME = "configurationClassName",
            METADATA_PROP_CONFIG_TYPE = "configurationType",
            METADATA_PROP_OTHER_CATEGORIES = "otherCategories",
            METADATA_PROP_PRIMARY_CATEGORY = "primaryCategory",
            METADATA_PROP_SAMPLE_NO_DESCEND = "sampleNoDescend",
            METADATA_PROP_SAMPLE_VALUE = "sampleValue";

    @SuppressWarnings("unused")
    /**
     * Content vocabulary property names.
     */
    public static final String
            CONTENT_PROP_CONTENT_ENCODING = "contentEncoding",
            CONTENT_PROP_CONTENT_MEDIA_TYPE = "contentMediaType",
            CONTENT_PROP_CONTENT_SCHEMA = "contentSchema";

    // All subclasses must have a no-arg constructor.

    private final SchemaReference[] metaSchemaIDs;
    private final Map<SchemaReference, SchemaReference> metaSchemaTranslations;

    /**
     * Constructor.
     *
     * @param metaSchemaIDs the array of this instance's meta-schema IDs, with the primary ID first
     * @param metaSchemaTranslations map of this instance's secondary meta-schema identifiers to its
     *                               primary identifier
     */
    @SuppressWarnings("SameParameterValue")
    protected JSONSchemaSpecification(final SchemaReference[] metaSchemaIDs,
                                      final Map<SchemaReference, SchemaReference> metaSchemaTranslations)
    {
        // Both arguments are kept as given, without copying. metaSchemaIDs must have at least one
        // element, because the primary ID, toString, hashCode and equals all read element 0.
        this.metaSchemaIDs = metaSchemaIDs;
        this.metaSchemaTranslations = metaSchemaTranslations;
    }

    /**
     * Get the primary meta-schema ID.
     *
     * @return meta schema ID
     */
    public SchemaReference getPrimaryMetaSchemaID() {
        return this.metaSchemaIDs[0];
    }

    /**
     * Get array of meta-schema IDs this instance can handle. Primary ID is first.
     *
     * @return meta-schema IDs
     */
    public SchemaReference[] getMetaSchemaIDs() {
        // Returns the internal array itself. Changing it alters the primary ID, and with it
        // equality and hashing.
        return this.metaSchemaIDs;
    }

    /**
     * Get the map of meta-schema IDs this instance can translate into core schema IDs.
     *
     * @return translation map
     */
    public Map<SchemaReference, SchemaReference> getMetaSchemaTranslations() {
        return this.metaSchemaTranslations;
    }

    /**
     * Get a set of the enumerated values from an 'enum' schema property, if present.
     *
     * @param schemaConfigObject subject schema
     * @return set of allowed values, or {@code null} if not available
     */
    public Set<ConfigValue> getSchemaEnumeratedValues(final ConfigObject schemaConfigObject) {
        // Default for specifications without the feature, and callers must accept null. Subclasses
        // override.
        return null;
    }

    /**
     * Get the value (the deprecation text) of the deprecation indicator for the subject schema, if any.
     *
     * @param schemaConfigObject the schema object under consideration as a {@code ConfigObject}
     * @return the indicator value, if any, otherwise {@code null}
     */
    public String getSchemaDeprecatedIndicator(final ConfigObject schemaConfigObject) {
        return null;
    }

    /**
     * Find and return information about subject schema properties which are applicators
     * (properties that select and/or apply subschemas). The info should include the names
     * of the properties (the applicator names) and enumerations specifying the structure of the
     * applicators' property value schemas.
     *
     * @return a map of {@code ApplicatorPropertyInfo} objects for the subject specification, keyed by property name
     */
    public abstract Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo();

    /**
     * Get a list of the format names from an 'format' schema property, if present.
     *
     * @param schemaConfigObject subject schema
     * @return set of allowed formats, or {@code null} if not available
     */
    public List<String> getSchemaStringFormats(final ConfigObject schemaConfigObject) {
        return null;
    }

    /**
     * Return the implicit type for a values based on its other properties, and/or its {@code ConfigValueType}, if
     * the value doesn't have an explicit type.
     *
     * @param configValue the schema value to infer a type from
     * @return an inferred type, or {@code Schema.Type.NULL} if one cannot be inferred
     */
    protected Schema.Type getSchemaInferredType(final ConfigValue configValue) {
        // The NULL result is used as a key into getTypeValidators, so that table needs a NULL
        // entry.
        return Schema.Type.NULL;
    }

    /**
     * Return a {@code Schema} object that represents the values in the schema defined by the
     * subject {@code schemaValue}, identified by the given {@code schemaID}.
     *
     * @param schemaValue the schema to create a {@code Schema} from
     * @param schemaID the ID of the schema, against which an ID declared in schemaValue is resolved
     * @return a {@code Schema} object corresponding to the contents of the subject document
     */
    public abstract Schema createSchema(final ConfigValue schemaValue,
                                        final SchemaReference schemaID);

    /**
     * Validate a value against a schema. Store discovered problems for the caller. This may
     * involve recursive calls to the validation engine.
     *
     * @param schema the {@code Schema} to validate against
     * @param validator the {@code Validator} executing the validation, can be used for recursive validations.
     * @param valueOwnerDesc identification of the value being validated, may be {@code null}
     * @param configValue a {@code ConfigValue} of the schema to be validated
     * @param problems a {@code ValidationProblemList} in which to store discovered problems
     */
    public void validateAgainstType(final Schema schema,
                                    final Validator validator,
                                    final String valueOwnerDesc,
                                    final ConfigValue configValue,
                                    final ValidationProblemList problems)
    {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("problems", problems);

        final var schemaTypes = schema.getTypes();

        // With no declared type, the validator is chosen by inferred type. The table from
        // getTypeValidators must therefore hold an entry for every type inference can return,
        // including Schema.Type.NULL, or the lookup yields null and the call fails.
        if (schemaTypes == null || schemaTypes.size() == 0) {
            // The NULL type key can result from not being able to determine a type . . .
            getTypeValidators().get(getSchemaInferredType(configValue))
                    .validate(schema, validator, valueOwnerDesc, configValue, problems);
        } else if (schemaTypes.size() == 1) {
            // handle singleton case
            getTypeValidators().get(schemaTypes.get(0))
                    .validate(schema, validator, valueOwnerDesc, configValue, problems);
        } else {
            // if more than one type allowed, count how many failed because of type. If all,
            // then report failure type.
            var typeFailCount = 0;
            // A value may satisfy several declared types, and each matching type's validator then
            // runs. Problems from more than one validator can pile up for the same value.
            for (final var t : schemaTypes) {
                // Every declared type must have an entry in the validator table. A missing entry
                // makes tv null and fails here.
                TypeValidator tv = getTypeValidators().get(t);
                if (!tv.isValidInstance(configValue)) {
                    typeFailCount++;
                } else {
                    // run validator if this is a valid instance of a type
                    getTypeValidators().get(t).validate(schema, validator, valueOwnerDesc, configValue, problems);
                }
            }
            // A type problem is reported only when no declared type matched. For example, types
            // [STRING, NUMBER] with a boolean value give 2 failures out of 2, which produces one
            // problem listing both types.
            if (typeFailCount == schemaTypes.size()) {
                problems.add(ValueDescriptorFactory.makeValueTypeProblem(valueOwnerDesc,
                        new ValidatorOrigin(configValue.origin()),
                        configValue,
                        schemaTypes.toArray(new Schema.Type[0])));
            }
        }
    }

    /**
     * getter.
     *
     * @return the type-to-validator table for an implementation of this core specification
     */
    public abstract Map<Schema.Type, TypeValidator> getTypeValidators();

    /**
     * Callback interface which facilitate clients providing logic about what to do with applicator schemas.
     */
    public interface ApplicatorSchemaCallback {
        /**
         * Process a 'plain' schema value, present in schema objects in properties such as {@code not}.
         *
         * @param schemaObjectDesc subject schema value
         * @param info applicator property info
         */
        default void processSchema(final ValueDescriptor<ConfigValue> schemaObjectDesc,
                                   final ApplicatorPropertyInfo info)
        {
        }

        /**
         * Process a named schema value, present in schema objects in properties such as {@code properties}.
         *
         * @param schemaObjectDesc subject schema object
         * @param info applicator property info
         * @param key name of the value being processed
         */
        @SuppressWarnings("unused")
        default void processSchemaAssocMember(final ValueDescriptor<ConfigValue> schemaObjectDesc,
                                              final ApplicatorPropertyInfo info,
                                              final String key)
        {
        }

        /**
         * Process a numbered schema value, present in schema objects in properties such as {@code allOf}.
         *
         * @param schemaObjectDesc subject schema object
         * @param info applicator property info
         * @param index number of the value being processed
         */
        @SuppressWarnings("unused")
        default void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                             final ApplicatorPropertyInfo info,
                                             final int index)
        {
        }
    }

    /**
     * Dispatching logic for applicator properties. Locate properties that are applicators for this version of
     * the JSON Schema specification and pass control to the callback object to perform processing.
     *
     * @param schemaConfigObject the subject schema to be examined for applicators
     * @param callback handler to be invoked for schema values
     */
    public void processApplicatorProperties(final ConfigObject schemaConfigObject,
                                            final ApplicatorSchemaCallback callback)
    {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("callback", callback);

        // Callbacks follow the iteration order of the map returned by getApplicatorPropertyInfo.
        for (var info : getApplicatorPropertyInfo().values()) {
            processApplicatorProperty(schemaConfigObject, info, callback);
        }
    }

    /**
     * Deal with applicators that exist in the schema. Only boolean and object values are
     * handed to the callback as schemas.
     *
     * @param schemaConfigObject subject schema
     * @param info applicator info
     * @param callback hand off value to this
     */
    public void processApplicatorProperty(final ConfigObject schemaConfigObject,
                                          final ApplicatorPropertyInfo info,
                                          final ApplicatorSchemaCallback callback)
    {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("info", info);
        BasicUtils.assertNotNull("callback", callback);

        ValueDescriptor<ConfigValue> childValueDesc;
        ValueDescriptor<ConfigObject> childObjectDesc;
        ValueDescriptor<List<ConfigValue>> childValueListDesc;

        final ConfigValue cv;
        // A missing property produces no callbacks. A property set to null in the document is a
        // value of type NULL and falls through every shape check below.
        if ((cv = schemaConfigObject.get(info.getPropName())) == null) {
            return;
        }

        // One applicator can allow several value shapes, and each is tried against the same value.
        // Only the shape the value actually has produces callbacks, so the others fall through
        // their checks silently.
        for (final var schemaStruct : info.getValueSchemaStructures()) {
            switch (schemaStruct) {
                case SCHEMA -> {
                    // Only booleans and objects count as schemas here. A value of any other type
                    // under a SCHEMA applicator is skipped without a problem.
                    if (cv.valueType().equals(ConfigValueType.BOOLEAN) || cv.valueType().equals(ConfigValueType.OBJECT)) {
                        childValueDesc = ValueDescriptorFactory.asConfigValue(info.getPropName(), cv);
                        callback.processSchema(childValueDesc, info);
                    }
                }
                case SCHEMA_ASSOC -> {
                    // A null descriptor means the value could not be taken as an object, and this
                    // shape is skipped.
                    if ((childObjectDesc = ValueDescriptorFactory.asConfigObject(info.getPropName(), cv)) != null) {
                        for (final var ent : childObjectDesc.getValue().entrySet()) {
                            // Members that are neither boolean nor object are skipped, and their
                            // keys are never reported.
                            if (ent.getValue().valueType().equals(ConfigValueType.BOOLEAN) ||
                                ent.getValue().valueType().equals(ConfigValueType.OBJECT))
                            {
                                callback.processSchemaAssocMember(
                                        ValueDescriptorFactory.asConfigValue(ent.getKey(), ent.getValue()),
                                        info,
                                        ent.getKey());
                            }
                        }
                    }
                }
                case SCHEMA_LIST -> {
                    // n counts every member, including skipped ones, so the index passed on is the
                    // array position. For example, [true, 5, {}] yields callbacks for indexes 0
                    // and 2.
                    if ((childValueListDesc = ValueDescriptorFactory.asConfigValueList(info.getPropName(), cv)) != null) {
                        var n = 0;
                        for (final var mem : childValueListDesc.getValue()) {
                            if (mem.valueType().equals(ConfigValueType.BOOLEAN) ||
                                mem.valueType().equals(ConfigValueType.OBJECT))
                            {
                                // List members are described by the applicator's name, not by
                                // their index. The index comes only through the third argument.
                                callback.processSchemaListMember(
                                        ValueDescriptorFactory.asConfigValue(info.getPropName(), mem),
                                        info,
                                        n);
                            }
                            n++;
                        }
                    }
                }
                default -> {
                    // Unreachable while the enum has three constants. It only fires when
                    // assertions are enabled.
                    assert (false);
                }
            }
        }
    }

    /**
     * Return a {@code Schema} containing the subschemas that are bound to {@code navigatorPath}
     * within {@code schema}. Return {@code null} if none can be found.
     *
     * @param schema {@code Schema} to search
     * @param navigator {@code SchemaNavigator} used to get values related to {@code schema}
     * @param navigatorPath {@code navigatorPath} the navigator is navigating
     * @return Schema result
     */
    public Schema navigateAgainstType(final Schema schema,
                                      final SchemaNavigator navigator,
                                      final NavigatorPath navigatorPath)
    {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("navigator", navigator);
        BasicUtils.assertNotNull("navigatorPath", navigatorPath);

        Schema result;
        final var schemaTypes = schema.getTypes();

        // An untyped schema is looked up under a null key, not Schema.Type.NULL as in validation.
        // The navigator table must therefore permit and contain a null key.
        if (schemaTypes == null || schemaTypes.size() == 0) {
            // Consider this a 'the buck stops here' type. Since the schema
            // doesn't specify a type, it accepts anything.
            return getTypeNavigators().get(null)
                    .getSchemaForPath(schema, navigator, navigatorPath);
        }

        // The first declared type whose navigator finds a subschema wins, so the order of the
        // declared types decides the result.
        for (final var t : schemaTypes) {
            if ((result = getTypeNavigators().get(t)
                    .getSchemaForPath(schema, navigator, navigatorPath)) != null)
            {
                return result;
            }
        }

        return null;
    }

    /**
     * getter.
     *
     * @return the type-to-navigator table for an implementation of this core specification
     */
    public abstract Map<Schema.Type, TypeNavigator> getTypeNavigators();

    @Override
    public String toString() {
        return getPrimaryMetaSchemaID().toString();
    }

    @Override
    public int hashCode() {
        // Identity rests on the primary ID alone. Two instances with the same primary ID are equal
        // even if their other IDs differ, which keeps hashCode and equals consistent.
        return getPrimaryMetaSchemaID().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JSONSchemaSpecification)) {
            return false;
        }
        return getPrimaryMetaSchemaID().equals(((JSONSchemaSpecification) o).getPrimaryMetaSchemaID());
    }
}
