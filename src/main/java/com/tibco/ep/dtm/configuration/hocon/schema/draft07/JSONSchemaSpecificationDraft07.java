package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.JSONSchemaSpecificationDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The JSON Schema specification draft 07.
 * 
 */
public class JSONSchemaSpecificationDraft07 extends JSONSchemaSpecificationDraft06 {
	public static final SchemaReference META_SCHEMA_ID;

	private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE = new HashMap<>();

	/**
	 * These non-final static maps hide the draft 06 fields with the same names. The overridden
	 * getters below return these maps instead.
	 */
	protected static Map<String, JSONSchemaSpecification.ApplicatorPropertyInfo> APPLICATOR_PROP_INFO = new HashMap<>();

	protected static Map<Schema.Type, TypeValidator> TYPE_VALIDATORS = new HashMap<>();

	public static final JSONSchemaSpecificationDraft07 INSTANCE;

	/*
	 * If-then-else keywords.
	 */
	public final static String PROP_ELSE = "else";
	public final static String PROP_IF = "if";
	public final static String PROP_THEN = "then";

	static {
		/*
		 * Define the applicator property info for draft 07.
		 */
		APPLICATOR_PROP_INFO.putAll(JSONSchemaSpecificationDraft06.APPLICATOR_PROP_INFO);
		// The draft 06 entries are copied first. Putting the draft 07 keywords afterwards means
		// they win on any key clash.
		APPLICATOR_PROP_INFO.put(PROP_ELSE, new JSONSchemaSpecification.ApplicatorPropertyInfo(PROP_ELSE, JSONSchemaSpecification.ApplicatorPropertySchemaValue.SCHEMA));
		APPLICATOR_PROP_INFO.put(PROP_IF, new JSONSchemaSpecification.ApplicatorPropertyInfo(PROP_IF, JSONSchemaSpecification.ApplicatorPropertySchemaValue.SCHEMA));
		APPLICATOR_PROP_INFO.put(PROP_THEN, new JSONSchemaSpecification.ApplicatorPropertyInfo(PROP_THEN, JSONSchemaSpecification.ApplicatorPropertySchemaValue.SCHEMA));

		/*
		 * Define the type validators for draft 07.
		 */
		TYPE_VALIDATORS.put(Schema.Type.ARRAY, new ArrayTypeValidatorDraft07());
		// Each validator builds its own draft 07 base validator chain, so no base instance is
		// shared between types.
		TYPE_VALIDATORS.put(Schema.Type.BOOLEAN, new BooleanTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.INTEGER, new IntegerTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.NULL, new NullTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.NUMBER, new NumberTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.OBJECT, new ObjectTypeValidatorDraft07());
		TYPE_VALIDATORS.put(Schema.Type.STRING, new StringTypeValidatorDraft07());

		// The reference and translation must be set before INSTANCE is built, because the
		// constructor reads META_SCHEMA_ID and TRANSLATION_TABLE.
		try {
			META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-07/schema#");

			// Loading the public draft 07 meta schema ID is redirected to the copy on the
			// classpath.
			TRANSLATION_TABLE.put(META_SCHEMA_ID, new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft07/MetaSchema.schema"));
		} catch (ValidationException e) {
			// Throwing here fails class initialisation, so the class cannot be used afterwards.
			throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, e);
		}
		// This must come last in the static block, since the constructor depends on every static
		// field set above.
		INSTANCE = new JSONSchemaSpecificationDraft07();
	}

	/**
	 * Constructs an instance of the JSON Schema specification for draft 07.
	 */
	public JSONSchemaSpecificationDraft07() {
		// Draft 07 is the only primary meta schema, and loading uses the shared static translation
		// table.
		super(new SchemaReference[] { META_SCHEMA_ID }, TRANSLATION_TABLE);
	}

	/**
	 * Constructs an instance of the JSON Schema specification for draft 07.
	 * 
	 * @param metaSchemaIDs          The IDs of the meta schemas to be used as the
	 *                               primary meta schema.
	 * @param metaSchemaTranslations The translation table used for schemas loading.
	 *                               The keys of the translation table are schema
	 *                               reference literals. The values are replacing
	 *                               schema reference literals when performing the
	 *                               loading of a schema.
	 */
	protected JSONSchemaSpecificationDraft07(SchemaReference[] metaSchemaIDs, Map<SchemaReference, SchemaReference> metaSchemaTranslations) {
		super(metaSchemaIDs, metaSchemaTranslations);
	}

	@Override
	public Map<Schema.Type, TypeValidator> getTypeValidators() {
		// Returns the shared static map itself, so every instance sees the same validators.
		return TYPE_VALIDATORS;
	}

	@Override
	public Map<String, JSONSchemaSpecification.ApplicatorPropertyInfo> getApplicatorPropertyInfo() {
		return APPLICATOR_PROP_INFO;
	}

	@Override
	public Schema createSchema(ConfigValue schemaConfigValue, SchemaReference schemaID) {
		BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
		BasicUtils.assertNotNull("schemaID", schemaID);

		return new SchemaDraft07(schemaConfigValue, schemaID);
	}

	/**
	 * This is an inner class, so each schema is tied to the specification instance that created
	 * it.
	 */
	protected class SchemaDraft07 extends SchemaDraft06 {
		/**
		 * Constructs a new schema for JSON Schema draft 07.
		 * 
		 * @param schemaConfigValue The schema expressed in HOCON format.
		 * @param schemaID          The ID of the schema.
		 */
		private SchemaDraft07(ConfigValue schemaConfigValue, SchemaReference schemaID) {
			// The primary meta schema ID comes from the enclosing specification instance, not from
			// a parameter.
			super(schemaConfigValue, schemaID, JSONSchemaSpecificationDraft07.this.getPrimaryMetaSchemaID());
		}

		/**
		 * Constructs a new schema for JSON Schema draft 07.
		 * 
		 * @param schemaConfigValue   The schema expressed in HOCON format.
		 * @param schemaID            The ID of the schema.
		 * @param primaryMetaSchemaID the meta schema ID.
		 */
		protected SchemaDraft07(ConfigValue schemaConfigValue, SchemaReference schemaID, SchemaReference primaryMetaSchemaID) {
			super(schemaConfigValue, schemaID, primaryMetaSchemaID);
		}
	}
}
