package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.JSONSchemaSpecificationDraft07;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>INTERNAL SPI</b>. The JSON schema specification class for the 2019-09 specification.
 */
public class JSONSchemaSpecificationV2019_09 extends JSONSchemaSpecificationDraft07
{

    /** The official http schema ID for the 2019-09 meta-schema. */
    public static final SchemaReference META_SCHEMA_HTTP_ID;

    /** Official https ID for the 2019-09 meta-schema (for whatever that's worth...). */
    public static final SchemaReference META_SCHEMA_HTTPS_ID;

    /** 2019-09 implementation instance. */
    public static final JSONSchemaSpecificationV2019_09 INSTANCE;

    /** 2019-09 specification. */
    public static final String PROP_DEPENDENT_SCHEMAS = "dependentSchemas";

    /** 2019-09 specification. */
    public static final String PROP_DEPENDENT_REQUIRED = "dependentRequired";

    /** 2019-09 specification. */
    public static final String PROP_MAX_CONTAINS = "maxContains";

    /** 2019-09 specification. */
    public static final String PROP_MIN_CONTAINS = "minContains";

    /** 2019-09 specification. */
    public static final String PROP_UNEVALUATED_ITEMS = "unevaluatedItems";

    /** 2019-09 specification, recognized but not implemented. */
    public static final String PROP_UNEVALUATED_PROPERTIES = "unevaluatedProperties";


    /**
     * <b>INTERNAL SPI</b>. Map used to translate from URIs to a location that provides the desired
     * content.
     */
    private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE = new HashMap<>();

    /**
     * <b>INTERNAL SPI</b>. Map of applicator property information for all known applicator
     * properties.
     */
    static Map<String, ApplicatorPropertyInfo> APPLICATOR_PROP_INFO = new HashMap<>();

    /**
     * <b>INTERNAL SPI</b>. Map containing all of the provided value validators for supported value
     * types.
     */
    protected static Map<Schema.Type, TypeValidator> TYPE_VALIDATORS = new HashMap<>();

    /**
     * <b>INTERNAL SPI</b>. Build out the static fields of the JSON, including the various
     * translation tables, etc.
     */
    static
    {
        //
        // This is all around 2019-09 (obviously)...
        //

        // Start with the previous map of applicator property names, then add the new stuff...

        APPLICATOR_PROP_INFO.putAll( JSONSchemaSpecificationDraft07.APPLICATOR_PROP_INFO );
        // Draft-07 entries are copied first so that any key also put below is replaced by its
        // 2019-09 definition. Reversing the order would let the older entries win on a shared key.
        APPLICATOR_PROP_INFO.put( "contentSchema",
                                  new ApplicatorPropertyInfo( "contentSchema",
                                                              ApplicatorPropertySchemaValue.SCHEMA ) );
        // Registered as SCHEMA_ASSOC, the same kind as dependentSchemas, which
        // ObjectTypeValidatorV2019_09 reads as a map from property names to schemas.
        APPLICATOR_PROP_INFO.put( "$defs",
                                  new ApplicatorPropertyInfo( "$defs",
                                                              ApplicatorPropertySchemaValue.SCHEMA_ASSOC ) );
        APPLICATOR_PROP_INFO.put( PROP_DEPENDENT_SCHEMAS,
                                  new ApplicatorPropertyInfo( PROP_DEPENDENT_SCHEMAS,
                                                              ApplicatorPropertySchemaValue.SCHEMA_ASSOC ) );
        APPLICATOR_PROP_INFO.put( PROP_UNEVALUATED_ITEMS,
                                  new ApplicatorPropertyInfo( PROP_UNEVALUATED_ITEMS,
                                                              ApplicatorPropertySchemaValue.SCHEMA ) );
        // Registered as an applicator even though this keyword is not validated. This lets the
        // object validator load its value as a schema and warn when it is present.
        APPLICATOR_PROP_INFO.put( PROP_UNEVALUATED_PROPERTIES,
                                  new ApplicatorPropertyInfo( PROP_UNEVALUATED_PROPERTIES,
                                                              ApplicatorPropertySchemaValue.SCHEMA ) );

        //
        // Constraint validators.
        //

        TYPE_VALIDATORS.put( Schema.Type.ARRAY,
                             new ArrayTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.BOOLEAN,
                             new BooleanTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.INTEGER,
                             new IntegerTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.INTEGER_WITH_UNIT_SUFFIX,
                             new IntegerWithUnitSuffixTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.NULL,
                             new NullTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.NUMBER,
                             new NumberTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.OBJECT,
                             new ObjectTypeValidatorV2019_09() );
        TYPE_VALIDATORS.put( Schema.Type.STRING,
                             new StringTypeValidatorV2019_09() );

        // SchemaReference construction can throw ValidationException. Rethrowing it unchecked
        // makes class initialization fail outright, and lets the static finals below count as
        // definitely assigned.
        try
        {
            //
            // 2019-09 "local" URIs. Note that we always ensure that these translate to our local
            // classpath items.
            //

            final String classPathBase =
                    "classpath:/com/tibco/ep/dtm/configuration/hocon/schema/v2019_09/";

            /*
             * Both the http and the https IDs are bound to the same local content.
             */

            final String httpBase = "http://json-schema.org/draft/2019-09/";
            // Every 2019-09 URI is mapped in both its http and https form to the same classpath
            // resource, so a schema naming either form resolves to the local content.
            META_SCHEMA_HTTP_ID = new SchemaReference( httpBase + "schema" );
            TRANSLATION_TABLE.put( META_SCHEMA_HTTP_ID,
                                   new SchemaReference( classPathBase + "MetaSchema.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/applicator" ),
                                   new SchemaReference( classPathBase + "Applicator.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/content" ),
                                   new SchemaReference( classPathBase + "Content.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/core" ),
                                   new SchemaReference( classPathBase + "Core.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/format" ),
                                   new SchemaReference( classPathBase + "Format.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/meta-data" ),
                                   new SchemaReference( classPathBase + "MetaData.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpBase + "meta/validation" ),
                                   new SchemaReference( classPathBase + "Validation.schema" ) );

            // https versions of the above.

            final String httpsBase = "https://json-schema.org/draft/2019-09/";
            META_SCHEMA_HTTPS_ID = new SchemaReference( httpsBase + "schema" );
            TRANSLATION_TABLE.put( META_SCHEMA_HTTPS_ID,
                                   new SchemaReference( classPathBase + "MetaSchema.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/applicator" ),
                                   new SchemaReference( classPathBase + "Applicator.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/content" ),
                                   new SchemaReference( classPathBase + "Content.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/core" ),
                                   new SchemaReference( classPathBase + "Core.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/format" ),
                                   new SchemaReference( classPathBase + "Format.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/meta-data" ),
                                   new SchemaReference( classPathBase + "MetaData.schema" ) );
            TRANSLATION_TABLE.put( new SchemaReference( httpsBase + "meta/validation" ),
                                   new SchemaReference( classPathBase + "Validation.schema" ) );

            // Must stay last. The constructor reads META_SCHEMA_HTTPS_ID, META_SCHEMA_HTTP_ID and
            // TRANSLATION_TABLE, which would be unset or incomplete if this ran earlier.
            INSTANCE = new JSONSchemaSpecificationV2019_09();
        }
        catch( ValidationException e )
        {
            // Reached only if SchemaReference rejects one of the fixed URIs above. Class
            // initialization then fails, so the error surfaces on first use of this class.
            throw new InternalErrorException( SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR,
                                              e );
        }
    }


    /**
     * Create a new instance.
     */
    public JSONSchemaSpecificationV2019_09()
    {
        super( new SchemaReference[] { META_SCHEMA_HTTPS_ID, META_SCHEMA_HTTP_ID },
               TRANSLATION_TABLE );
    }

    @Override
    public Map<Schema.Type, TypeValidator> getTypeValidators()
    {
        // Returns the shared static map itself. It is built from scratch rather than from the
        // draft-07 validators, so a type not put in the static block has no validator. Changes
        // made through this reference affect every instance.
        return TYPE_VALIDATORS;
    }

    @Override
    public Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo()
    {
        // Also the shared static map. It holds the draft-07 entries copied in the static block
        // plus the 2019-09 additions.
        return APPLICATOR_PROP_INFO;
    }

    @Override
    public Schema createSchema( final ConfigValue schemaConfigValue,
                                final SchemaReference schemaID )
    {
        BasicUtils.assertNotNull( "schemaConfigValue",
                                  schemaConfigValue ); //$NON-NLS-1$
        BasicUtils.assertNotNull( "schemaID",
                                  schemaID ); //$NON-NLS-1$
        return new SchemaV2019_09( schemaConfigValue,
                                   schemaID );
    }


    /**
     * <b>INTERNAL SPI</b>. Schema implementation class.
     */
    private class SchemaV2019_09 extends SchemaDraft07
    {
        /**
         * Create a new instance.
         *
         * @param schemaConfigValue
         *            The actual configuration value for the schema. Cannot be {@code null}.
         *
         * @param schemaID
         *            The schema id. Cannot be {@code null}.
         */
        private SchemaV2019_09( final ConfigValue schemaConfigValue,
                             final SchemaReference schemaID )
        {
            // SchemaV2019_09 is an inner class, so this calls getPrimaryMetaSchemaID() on the
            // specification instance that created the schema.
            super( schemaConfigValue,
                   schemaID,
                   getPrimaryMetaSchemaID() );
        }
    }


}
