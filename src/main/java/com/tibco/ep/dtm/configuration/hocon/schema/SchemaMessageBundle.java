/*
 * Holds localized message texts for the schema package as public static String fields. The static
 * block at the end of the class fills them by passing the class to
 * MessageBundle.initializeMessages. Callers read a field directly: SchemaNavigator passes
 * SCHEMA_PATTERN_COMPILE_ERROR to InternalErrorException and SCHEMA_LOADER_ENVIRONMENT to
 * ValidatorOrigin. The first such read triggers class initialization, so that block has run before
 * the caller gets a value and no explicit setup call is needed.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Declares only static members, so the class is used by reading its fields rather than by creating
 * instances.
 */
public class SchemaMessageBundle extends MessageBundle {

	// localized messages used by array validator
	public static String ARRAY_TYPE_VALIDATOR_ARRAY_TOO_BIG;
	public static String ARRAY_TYPE_VALIDATOR_ARRAY_TOO_SMALL;
	public static String ARRAY_TYPE_VALIDATOR_ARRAY_ELEMENTS_NOT_UNIQUE;
	/**
	 * Like every field in this class, this one is non-final and has no initializer, so it starts
	 * as null and then holds whatever the static block assigns. Because the fields are not
	 * compile-time constants, the compiler cannot inline them into other classes, and each read
	 * goes to this class at run time.
	 */
	public static String ARRAY_TYPE_VALIDATOR_ARRAY_NO_ADDITIONAL_ITEMS_SCHEMA;

	// localized messages used by integer validator

	public static String INTEGER_TYPE_VALIDATOR_INTEGER_NOT_POWER_OF_TWO;

	// localized messages used by integer-from-string validator

	public static String INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID;

	// localized messages used by JsonSchemaSpecification

	public static String JSON_SCHEMA_SPEC_NO_DEPRECATION_INFO_DESC;

	// localized messages used by no-type validator

	public static String NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID;
	public static String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE;
	public static String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY;
	public static String NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID;
	public static String NO_TYPE_VALIDATOR_ENUM_INVALID;
	public static String NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY;

	// localized messages used by number type validator

	public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT;
	public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LE;
	public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT;
	public static String NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GE;
	public static String NUMBER_TYPE_VALIDATOR_NUMBER_NOT_MULTIPLE;

	// localized messages used by object validator

	public static String OBJECT_TYPE_VALIDATOR_INVALID_MATCHES_PROPERTY_PATTERN;

	/**
	 * These fields are public and non-final, so any code can reassign a text. Since the fields are
	 * shared class-wide, a reassignment is seen by every later reader in the same class loader,
	 * not just by one validator.
	 */
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_TOO_MANY_PROPERTIES;
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_TOO_FEW_PROPERTIES;
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_CONDITIONAL_VALIDATION_FAILURE;
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_DEPENDENT_PROPERTY;
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_INVALID_PROPERTY;
	public static String OBJECT_TYPE_VALIDATOR_OBJECT_MISSING_REQUIRED_PROPERTY;

	// localized messages used by properties property handler

	public static String PROPERTIES_PROPERTY_HANDLER_INVALID_PROPERTY_PATTERN;

	// localized messages used by schema

	public static String SCHEMA_MALFORMED_SCHEMA_ID_KEY;

	/**
	 * SchemaNavigator reads this field inside its own static initializer if compiling
	 * QUOTED_TYPE_PATTERN throws PatternSyntaxException. That read initializes this class first,
	 * so the InternalErrorException receives the value set during this class's initialization.
	 */
	public static String SCHEMA_PATTERN_COMPILE_ERROR;

	public static String SCHEMA_DESCRIPTION;
	public static String SCHEMA_DESCRIPTION_LINE;
	public static String SCHEMA_DESCRIPTION_WITH_ID;
	public static String SCHEMA_DESCRIPTION_LINE_WITH_ID;

	// localized messages used by schema loader

	public static String SCHEMA_LOADER_ENVIRONMENT;
	public static String SCHEMA_LOADER_VALIDATION_SCHEMA_DESC;
	public static String SCHEMA_LOADER_BUILTIN_NOT_FOUND;
	public static String SCHEMA_LOADER_SCHEMA_NOT_FOUND;
	public static String SCHEMA_LOADER_SCHEMA_REFERENCE_CYCLE_ERROR;
	public static String SCHEMA_LOADER_WRONG_REFERENCED_TYPE;

	// localized messages used by schema reference

	public static String SCHEMA_REFERENCE_INTERNAL_INIT_ERROR;
	public static String SCHEMA_REFERENCE_INTERNAL_RESOLVE_ERROR;
	public static String SCHEMA_REFERENCE_INTERNAL_UNSUPPORTED_ENCODING;
	public static String SCHEMA_REFERENCE_INVALID;
	public static String SCHEMA_REFERENCE_INTERNAL_ROOT_REF_ERROR;
	public static String SCHEMA_REFERENCE_UNSUPPORTED_SCHEME;

	// localized messages used by SchemaValidationProblem

	public static String SCHEMA_VALIDATION_RESULT_PROBLEM_HEADER;

	// localized messages used by string type validator

	public static String STRING_TYPE_VALIDATOR_STRING_TOO_LONG;
	public static String STRING_TYPE_VALIDATOR_STRING_TOO_SHORT;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_DATE_TIME;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME;
	/**
	 * The JVM synchronizes class initialization, so a thread that reads any of these fields while
	 * another thread is still running the static block waits until the block has finished. Writes
	 * made to the fields after initialization are ordinary non-volatile writes and get no such
	 * guarantee.
	 */
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_IPV6;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_URI;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_FILE_PATH;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_FILE_PATH;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_DATE;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_KCS_DATE;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_HOCON;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_INFINIBAND;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_JAVA_CLASS;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_TIME;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION_RANGE;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP_MATCH;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_PATTERN_PROPERTY_REGEXP;

	// localized messages used by type validator factory

	public static String TYPE_VALIDATOR_FACTORY_UNKNOWN_TYPE;

	// localized messages used by validation problem list

	public static String VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX;
	public static String VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX;

	public static String VALIDATION_PROBLEM_LIST_EMPTY;
	public static String VALIDATION_PROBLEM_LIST_HEADER;
	public static String VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED;

	// localized messages used by validation result

	public static String VALIDATION_RESULT_HEADER;

	// localized messages used by validator

	public static String VALIDATOR_CONFIG_DESC;
	public static String VALIDATOR_EXTERNAL_SCHEMA_DESC;
	public static String VALIDATOR_SCHEMA_NOT_FOUND;
	public static String VALIDATOR_SCHEMA_AND_UMBRELLA_NOT_FOUND;
	public static String VALIDATOR_SCHEMA_HAS_ERRORS;

	public static String VALIDATOR_ORIGIN_AT;
	public static String VALIDATOR_ORIGIN_IN;
	public static String VALIDATOR_ORIGIN_PLAIN;

	// localized messages used by value descriptor factory

	public static String VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR;
	public static String VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_LIST_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_OR;
	public static String VALUE_DESCRIPTOR_FACTORY_STRING_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_UNKNOWN_DESC;
	public static String VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING;
	public static String VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE;
	public static String VALUE_DESCRIPTOR_FACTORY_WRONG_LIST_MEMBER_TYPE;
	public static String VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE;

	// localized messages used by sample generation

	public static String SAMPLE_GENERATE_ERROR;

	public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL;
	public static String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY;
	public static String SCHEMA_REGISTRY_DESC_WITH_CATEGORY;
	public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME;
	public static String SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE;
	public static String SCHEMA_REGISTRY_DESC_WITH_LABEL;
	public static String SCHEMA_REGISTRY_DESC_WITH_PROPERTY;

	public static String SAMPLE_GENERATE_DEFAULT_CONFIG_DESC;
	public static String SAMPLE_GENERATE_SAMPLE_CONFIG_DESC;

	public static String APPLICATOR_HELPERS_INTERNAL_INVALID_SCHEMA;
	public static String ARRAY_TYPE_VALIDATOR_CONTAINS_INVALID;
	public static String ARRAY_TYPE_VALIDATOR_MAX_CONTAINS_INVALID;
	public static String ARRAY_TYPE_VALIDATOR_MIN_CONTAINS_INVALID;
	public static String MERGE_SCHEMA_SPEC_MISMATCH;
	public static String SCHEMA_FEATURE_FORMAT_IRI;
	public static String SCHEMA_FEATURE_FORMAT_IRI_REFERENCE;
	public static String SCHEMA_FEATURE_UNEVALUATED_ITEMS;
	public static String SCHEMA_FEATURE_UNEVALUATED_PROPERTIES;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_URI;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_DURATION;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_JSON_POINTER;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_RELATIVE_JSON_POINTER;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_URI_TEMPLATE;
	public static String STRING_TYPE_VALIDATOR_STRING_INVALID_UUID;
	public static String UNKNOWN_SCHEMA_SPECIFICATION;
	/**
	 * The static block below comes after every field declaration, and none of the fields has an
	 * initializer, so nothing runs after the block that could reset a value it assigns. A new
	 * static field declared with an initializer after the block would have that initializer run
	 * last, replacing whatever the block set.
	 */
	public static String UNSUPPORTED_SPEC_FEATURE;

	static {
		// initialize resource bundle
		MessageBundle.initializeMessages(SchemaMessageBundle.class);
	}
}
