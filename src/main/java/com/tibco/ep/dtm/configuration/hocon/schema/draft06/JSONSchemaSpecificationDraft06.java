/*
 * Extends the draft-4 specification with draft-6 behaviour. The static block builds the
 * applicator-property map: the draft-4 entries plus contains and propertyNames, each taking a
 * single schema. It also builds a map of draft-6 validators per type and the meta-schema
 * translation table, and creates the shared INSTANCE only after those are ready. Enumerated values
 * fold the const keyword in beside the draft-4 result. Type inference tries the null and integer
 * validators before falling back to draft-4 inference. Schemas created here use "$id" as their
 * identifier keyword.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.JSONSchemaSpecificationDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The JSONSchemaSpecification implementation for draft-6 of the
 * JSON Schema specification.
 */
public class JSONSchemaSpecificationDraft06 extends JSONSchemaSpecificationDraft04 {

    /**
     * Assigned once in the static block, before INSTANCE is built, because both the no-arg
     * constructor and the translation table depend on it.
     */
    public static final SchemaReference META_SCHEMA_ID;
    public static final JSONSchemaSpecificationDraft06 INSTANCE;

    // Draft06 keywords
    public static final String PROP_CONST = "const";
    public static final String PROP_CONTAINS = "contains";
    public static final String PROP_PROPERTY_NAMES = "propertyNames";

    /**
     * Maps the draft-6 meta-schema identifier to a bundled classpath copy. It is handed to the
     * superclass constructor so that identifier can be resolved from the classpath.
     */
    private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE = new HashMap<>();
    /**
     * Hides the draft-4 static field of the same name, and the overridden getter returns this map.
     * The map is shared and mutable, so every instance sees any change made to it.
     */
    protected static Map<String,ApplicatorPropertyInfo> APPLICATOR_PROP_INFO = new HashMap<>();
    protected static Map<Schema.Type, TypeValidator> TYPE_VALIDATORS = new HashMap<>();


    static {
        // The draft-4 entries are copied first so that the two draft-6 entries are added on top of
        // them. A put under a key that already exists would replace the copied entry.
        APPLICATOR_PROP_INFO.putAll(JSONSchemaSpecificationDraft04.APPLICATOR_PROP_INFO);
        APPLICATOR_PROP_INFO.put(JSONSchemaSpecificationDraft06.PROP_CONTAINS,
                new JSONSchemaSpecification.ApplicatorPropertyInfo(JSONSchemaSpecificationDraft06.PROP_CONTAINS, JSONSchemaSpecification.ApplicatorPropertySchemaValue.SCHEMA));
        APPLICATOR_PROP_INFO.put(JSONSchemaSpecificationDraft06.PROP_PROPERTY_NAMES,
                new JSONSchemaSpecification.ApplicatorPropertyInfo(JSONSchemaSpecificationDraft06.PROP_PROPERTY_NAMES, JSONSchemaSpecification.ApplicatorPropertySchemaValue.SCHEMA));

        // Every type gets its draft-6 validator here. getSchemaInferredType looks up the NULL and
        // INTEGER entries directly, so removing either entry would make inference throw a
        // NullPointerException.
        TYPE_VALIDATORS.put(Schema.Type.ARRAY, new ArrayTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.BOOLEAN, new BooleanTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.INTEGER, new IntegerTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.NULL, new NullTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.NUMBER, new NumberTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.OBJECT, new ObjectTypeValidatorDraft06());
        TYPE_VALIDATORS.put(Schema.Type.STRING, new StringTypeValidatorDraft06());

        // SchemaReference declares ValidationException even for these fixed strings. A failure
        // becomes an unchecked InternalErrorException, which aborts class initialization.
        try {
            META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-06/schema#");
            TRANSLATION_TABLE.put(META_SCHEMA_ID, new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft06/MetaSchema.schema"));
        }
        catch( ValidationException e ) {
            throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, e);
        }
        // Must stay last: the no-arg constructor passes META_SCHEMA_ID and TRANSLATION_TABLE to
        // the superclass, so creating the instance earlier would hand it a null identifier and an
        // empty table.
        INSTANCE = new JSONSchemaSpecificationDraft06();
    }


    public JSONSchemaSpecificationDraft06() {
        super(new SchemaReference[] {META_SCHEMA_ID}, TRANSLATION_TABLE);
    }

    /**
     * Lets a subclass for a later draft supply its own meta-schema identifiers and translation
     * table instead of the draft-6 ones.
     */
    protected JSONSchemaSpecificationDraft06(SchemaReference[] metaSchemaIDs, Map<SchemaReference,SchemaReference> metaSchemaTranslations) {
        super(metaSchemaIDs, metaSchemaTranslations);
    }

    /**
     * Starts from the draft-4 result, which may be null, and adds the const value to it. Example:
     * enum [1,2] with const 3 gives {1,2,3}. const "x" alone creates the set {"x"}. With neither
     * keyword, or when the const value does not convert, the draft-4 result is returned unchanged.
     */
    @Override
    public Set<ConfigValue> getSchemaEnumeratedValues(ConfigObject schemaConfigObject) {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        Set<ConfigValue> enums = super.getSchemaEnumeratedValues(schemaConfigObject);

        ConfigValue cv;
        ValueDescriptor<ConfigValue> valueDesc;
        if( (cv = schemaConfigObject.get(PROP_CONST)) != null ) {
            if( (valueDesc = ValueDescriptorFactory.asConfigValue(PROP_CONST, cv)) != null ) {
                if( enums == null ) {
                    enums = new HashSet<>();
                }
                enums.add(valueDesc.getValue());
            }
        }

        return enums;
    }

    /**
     * The order of the checks decides the type: a value the integer validator accepts, such as 5,
     * is reported as INTEGER before draft-4 inference is consulted. Only values rejected by both
     * the null and integer validators reach the superclass.
     */
    @Override
    protected Schema.Type getSchemaInferredType(ConfigValue configValue) {
        if( TYPE_VALIDATORS.get(Schema.Type.NULL).isValidInstance(configValue) ) {
            return Schema.Type.NULL;
        }
        else if( TYPE_VALIDATORS.get(Schema.Type.INTEGER).isValidInstance(configValue) ) {
            return Schema.Type.INTEGER;
        }
        else {
            return super.getSchemaInferredType(configValue);
        }
    }

    @Override
    public Map<Schema.Type, TypeValidator> getTypeValidators() {
        return TYPE_VALIDATORS;
    }

    @Override
    public Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo() {
        return APPLICATOR_PROP_INFO;
    }

    /**
     * Both arguments are required. The result is an inner SchemaDraft06 bound to this
     * specification instance, so it picks up this instance's primary meta-schema ID.
     */
    @Override
    public Schema createSchema(ConfigValue schemaConfigValue, SchemaReference schemaID) {
        BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
        BasicUtils.assertNotNull("schemaID", schemaID);
        return new SchemaDraft06(schemaConfigValue, schemaID);
    }


    /**
     * Declared as a non-static inner class so that its private constructor can read the enclosing
     * specification's primary meta-schema ID.
     */
    protected class SchemaDraft06 extends Schema {

        private SchemaDraft06(ConfigValue schemaConfigValue, SchemaReference schemaID) {
            this(schemaConfigValue, schemaID, JSONSchemaSpecificationDraft06.this.getPrimaryMetaSchemaID());
        }

        protected SchemaDraft06(ConfigValue schemaConfigValue, SchemaReference schemaID, SchemaReference primaryMetaSchemaID) {
            // Passes "$id" as the keyword that Schema reads for the schema's identifier.
            super(schemaConfigValue, schemaID, "$id", primaryMetaSchemaID);
        }
    }

}
