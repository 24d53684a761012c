package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JSONSchemaSpecification implementation for draft-4 of the JSON Schema specification, the root
 * of the specification chain that the later drafts extend.
 */
public class JSONSchemaSpecificationDraft04 extends JSONSchemaSpecification {

	/**
	 * Assigned inside the static block because building a SchemaReference can throw
	 * ValidationException.
	 */
	public static final SchemaReference META_SCHEMA_ID;
	public static final JSONSchemaSpecificationDraft04 INSTANCE;
	/**
	 * The schema that every value satisfies, used where a keyword is absent.
	 */
	public static final Schema UNIVERSAL_POSITIVE;

	// Draft04 applicator keywords
	public static final String PROP_ADDITIONAL_ITEMS = "additionalItems";
	public static final String PROP_ADDITIONAL_PROPERTIES = "additionalProperties";
	public static final String PROP_ALL_OF = "allOf";
	public static final String PROP_ANY_OF = "anyOf";
	public static final String PROP_DEPENDENCIES = "dependencies";
	public static final String PROP_ENUM = "enum";
	public static final String PROP_FORMAT = "format";
	public static final String PROP_ITEMS = "items";
	public static final String PROP_MERGE = "merge";
	public static final String PROP_NOT = "not";
	public static final String PROP_ONE_OF = "oneOf";
	public static final String PROP_PATTERN_PROPERTIES = "patternProperties";
	public static final String PROP_PROPERTIES = "properties";

	/**
	 * Maps the public draft-04 meta-schema id to a classpath resource.
	 */
	private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE = new HashMap<>();
	protected static Map<String, ApplicatorPropertyInfo> APPLICATOR_PROP_INFO = new HashMap<>();
	protected static Map<Schema.Type, TypeValidator> TYPE_VALIDATORS = new HashMap<>();
	private static final Map<Schema.Type, TypeNavigator> TYPE_NAVIGATORS = new HashMap<>();

	static {
		putApplicator(PROP_ITEMS, ApplicatorPropertySchemaValue.SCHEMA, ApplicatorPropertySchemaValue.SCHEMA_LIST);
		putApplicator(PROP_ADDITIONAL_ITEMS, ApplicatorPropertySchemaValue.SCHEMA);
		putApplicator(PROP_ADDITIONAL_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA);
		putApplicator(PROP_NOT, ApplicatorPropertySchemaValue.SCHEMA);
		putApplicator(PROP_ALL_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST);
		putApplicator(PROP_ANY_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST);
		putApplicator(PROP_ONE_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST);
		putApplicator(PROP_MERGE, ApplicatorPropertySchemaValue.SCHEMA_LIST);
		putApplicator(PROP_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC);
		putApplicator(PROP_PATTERN_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC);
		putApplicator(PROP_DEPENDENCIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC);
		putApplicator(CORE_PROP_DEFINITIONS, ApplicatorPropertySchemaValue.SCHEMA_ASSOC);

		TYPE_VALIDATORS.put(Schema.Type.ARRAY, new ArrayTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.BOOLEAN, new BooleanTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.INTEGER, new IntegerTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.NULL, new NullTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.NUMBER, new NumberTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.OBJECT, new ObjectTypeValidatorDraft04());
		TYPE_VALIDATORS.put(Schema.Type.STRING, new StringTypeValidatorDraft04());

		// An untyped schema is navigated under the null key.
		TYPE_NAVIGATORS.put(null, new BaseTypeNavigatorDraft04());
		TYPE_NAVIGATORS.put(Schema.Type.ARRAY, new ArrayTypeNavigatorDraft04());
		TYPE_NAVIGATORS.put(Schema.Type.OBJECT, new ObjectTypeNavigatorDraft04());
		TypeNavigator scalarNavigator = new ScalarTypeNavigatorDraft04();
		for (Schema.Type type : new Schema.Type[] { Schema.Type.BOOLEAN, Schema.Type.INTEGER,
				Schema.Type.INTEGER_WITH_UNIT_SUFFIX, Schema.Type.NULL, Schema.Type.NUMBER, Schema.Type.STRING }) {
			TYPE_NAVIGATORS.put(type, scalarNavigator);
		}

		try {
			META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-04/schema#");
			TRANSLATION_TABLE.put(META_SCHEMA_ID, new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft04/MetaSchema.schema"));
		}
		catch( ValidationException e ) {
			throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, e);
		}
		// The constructor reads META_SCHEMA_ID and TRANSLATION_TABLE, so this comes after them.
		INSTANCE = new JSONSchemaSpecificationDraft04();
		UNIVERSAL_POSITIVE = INSTANCE.createSchema(ConfigFactory.empty().root(), META_SCHEMA_ID);
	}

	private static void putApplicator(String name, ApplicatorPropertySchemaValue... values) {
		APPLICATOR_PROP_INFO.put(name, new ApplicatorPropertyInfo(name, values));
	}

	/**
	 * Constructor, for the ServiceLoader.
	 */
	public JSONSchemaSpecificationDraft04() {
		this(new SchemaReference[] { META_SCHEMA_ID }, TRANSLATION_TABLE);
	}

	/**
	 * Lets subclasses supply their own meta-schema ids and translations.
	 *
	 * @param metaSchemaIDs the meta-schema IDs, the primary one first
	 * @param metaSchemaTranslations translations of meta-schema IDs to the schemas' locations
	 */
	protected JSONSchemaSpecificationDraft04(SchemaReference[] metaSchemaIDs, Map<SchemaReference, SchemaReference> metaSchemaTranslations) {
		super(metaSchemaIDs, metaSchemaTranslations);
	}

	/**
	 * Returns the message of a validation problem. No schema keyword supplies messages of its own, so
	 * this is the default message.
	 *
	 * @param schema the schema that the value failed
	 * @param type the kind of problem
	 * @param valueOwnerDesc description of the value's owner
	 * @param valueDesc description of the value
	 * @param defaultMessage the message the validator made
	 * @return the message
	 */
	public String createErrorMessage(ConfigObject schema, ValidationProblem.ProblemType type, String valueOwnerDesc,
			String valueDesc, String defaultMessage) {
		return String.valueOf(defaultMessage);
	}

	/**
	 * The values of the {@code enum} keyword, in their order, or null without one.
	 */
	@Override
	public Set<ConfigValue> getSchemaEnumeratedValues(ConfigObject schemaConfigObject) {
		BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
		ConfigValue cv = schemaConfigObject.get(PROP_ENUM);
		ValueDescriptor<List<ConfigValue>> listDesc;
		if (cv == null || (listDesc = ValueDescriptorFactory.asConfigValueList(PROP_ENUM, cv)) == null) {
			return null;
		}
		return new LinkedHashSet<>(listDesc.getValue());
	}

	/**
	 * {@code deprecated: true} gives a general text, a string gives itself.
	 */
	@Override
	public String getSchemaDeprecatedIndicator(ConfigObject schemaConfigObject) {
		BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
		ConfigValue cv = schemaConfigObject.get(METADATA_PROP_DEPRECATED);
		if (cv == null) {
			return null;
		}
		ValueDescriptor<Boolean> flag = ValueDescriptorFactory.asBoolean(METADATA_PROP_DEPRECATED, cv);
		if (flag != null) {
			return flag.getValue() ? SchemaMessageBundle.JSON_SCHEMA_SPEC_NO_DEPRECATION_INFO_DESC : null;
		}
		ValueDescriptor<String> text = ValueDescriptorFactory.asString(METADATA_PROP_DEPRECATED, cv, true);
		return (text == null) ? null : text.getValue();
	}

	/**
	 * {@code format} as a string or a list of strings.
	 */
	@Override
	public List<String> getSchemaStringFormats(ConfigObject schemaConfigObject) {
		BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
		ConfigValue cv = schemaConfigObject.get(PROP_FORMAT);
		if (cv == null) {
			return null;
		}
		ValueDescriptor<String> format = ValueDescriptorFactory.asString(PROP_FORMAT, cv, true);
		if (format != null) {
			return Collections.singletonList(format.getValue());
		}
		ValueDescriptor<List<String>> formats = ValueDescriptorFactory.asStringList(PROP_FORMAT, cv);
		return (formats == null) ? null : formats.getValue();
	}

	/**
	 * The type of a value's HOCON type.
	 */
	@Override
	protected Schema.Type getSchemaInferredType(ConfigValue configValue) {
		return switch (configValue.valueType()) {
			case OBJECT -> Schema.Type.OBJECT;
			case LIST -> Schema.Type.ARRAY;
			case BOOLEAN -> Schema.Type.BOOLEAN;
			case NUMBER -> Schema.Type.NUMBER;
			case STRING -> Schema.Type.STRING;
			case NULL -> Schema.Type.NULL;
		};
	}

	@Override
	public Map<Schema.Type, TypeValidator> getTypeValidators() {
		return TYPE_VALIDATORS;
	}

	@Override
	public Map<Schema.Type, TypeNavigator> getTypeNavigators() {
		return TYPE_NAVIGATORS;
	}

	@Override
	public Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo() {
		return APPLICATOR_PROP_INFO;
	}

	@Override
	public Schema createSchema(ConfigValue schemaConfigValue, SchemaReference schemaID) {
		BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
		BasicUtils.assertNotNull("schemaID", schemaID);
		return new SchemaDraft04(schemaConfigValue, schemaID);
	}

	/**
	 * A draft-04 schema, whose identifier keyword is "id".
	 */
	protected class SchemaDraft04 extends Schema {

		private SchemaDraft04(ConfigValue schemaConfigValue, SchemaReference schemaID) {
			super(schemaConfigValue, schemaID, "id", JSONSchemaSpecificationDraft04.this.getPrimaryMetaSchemaID());
		}
	}
}
