package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates {@link ValueDescriptor}s for HOCON values of an expected type.
 * <p>
 * Values are taken strictly by their HOCON type, without coercion: the string {@code "10"} is not a
 * long, and {@code 3.0} is not one either. The methods without a problem list return null when the
 * value is not of the expected type. The methods with a problem list also add an error to the list
 * then, and return null exactly when they have added an error.
 */
public final class ValueDescriptorFactory
{
	private ValueDescriptorFactory()
	{
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param allowEmpty whether the empty string is accepted
	 * @return a descriptor of the string, or null if the value is not a string or is empty when that is not allowed
	 */
	public static ValueDescriptor<String> asString(String valueOwnerDesc, ConfigValue value, boolean allowEmpty)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.STRING ) return null;
		String s = (String) value.unwrapped();
		if( !allowEmpty && s.isEmpty() ) return null;
		return new ValueDescriptor<>(valueOwnerDesc, s, new ValidatorOrigin(value.origin()));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param allowEmpty whether the empty string is accepted
	 * @param problems receives an error if the value is not a string, or is empty when that is not allowed
	 * @return a descriptor of the string, or null if an error was added
	 */
	public static ValueDescriptor<String> asString(String valueOwnerDesc, ConfigValue value, boolean allowEmpty,
		ValidationProblemList problems)
	{
		BasicUtils.assertNotNull("problems", problems);
		ValueDescriptor<String> desc = asString(valueOwnerDesc, value, true);
		if( desc == null ) {
			problems.add(makeValueTypeProblem(valueOwnerDesc, new ValidatorOrigin(value.origin()), value, Schema.Type.STRING));
			return null;
		}
		if( !allowEmpty && desc.getValue().isEmpty() ) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.StringEmpty,
				desc.getOrigin(), MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING,
					desc.getValueOwnerDescription())));
			return null;
		}
		return desc;
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the string
	 * @param origin where the string comes from
	 * @return a descriptor of the string
	 */
	public static ValueDescriptor<String> asString(String valueOwnerDesc, String value, ValidatorOrigin origin)
	{
		BasicUtils.assertNotNull("value", value);
		return new ValueDescriptor<>(valueOwnerDesc, value, origin);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the integral number, or null if the value is not one
	 */
	public static ValueDescriptor<Long> asLong(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		Object unwrapped = value.unwrapped();
		if( value.valueType() != ConfigValueType.NUMBER || !(unwrapped instanceof Integer || unwrapped instanceof Long) ) {
			return null;
		}
		return new ValueDescriptor<>(valueOwnerDesc, ((Number) unwrapped).longValue(), new ValidatorOrigin(value.origin()));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not an integral number
	 * @return a descriptor of the integral number, or null if an error was added
	 */
	public static ValueDescriptor<Long> asLong(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		return orProblem(asLong(valueOwnerDesc, value), valueOwnerDesc, value, problems, Schema.Type.INTEGER);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the boolean, or null if the value is not one
	 */
	public static ValueDescriptor<Boolean> asBoolean(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.BOOLEAN ) return null;
		return new ValueDescriptor<>(valueOwnerDesc, (Boolean) value.unwrapped(), new ValidatorOrigin(value.origin()));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not a boolean
	 * @return a descriptor of the boolean, or null if an error was added
	 */
	public static ValueDescriptor<Boolean> asBoolean(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		return orProblem(asBoolean(valueOwnerDesc, value), valueOwnerDesc, value, problems, Schema.Type.BOOLEAN);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the number, or null if the value is not a number
	 */
	public static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.NUMBER ) return null;
		BigDecimal number;
		try {
			// from the number's text, so that 0.1 stays 0.1
			number = new BigDecimal(value.unwrapped().toString());
		}
		catch( NumberFormatException e ) {
			// NaN and the infinities have no BigDecimal
			return null;
		}
		return new ValueDescriptor<>(valueOwnerDesc, number, new ValidatorOrigin(value.origin()));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not a number
	 * @return a descriptor of the number, or null if an error was added
	 */
	public static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		BasicUtils.assertNotNull("problems", problems);
		ValueDescriptor<BigDecimal> desc = asBigDecimal(valueOwnerDesc, value);
		if( desc == null && value.valueType() == ConfigValueType.NUMBER ) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType,
				new ValidatorOrigin(value.origin()), MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR,
					ownerDescription(valueOwnerDesc), value.unwrapped())));
			return null;
		}
		return orProblem(desc, valueOwnerDesc, value, problems, Schema.Type.NUMBER);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the object, or null if the value is not an object
	 */
	public static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.OBJECT ) return null;
		return new ValueDescriptor<>(valueOwnerDesc, (ConfigObject) value, new ValidatorOrigin(value.origin()),
			describe(value));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not an object
	 * @return a descriptor of the object, or null if an error was added
	 */
	public static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		return orProblem(asConfigObject(valueOwnerDesc, value), valueOwnerDesc, value, problems, Schema.Type.OBJECT);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value, of any type
	 * @return a descriptor of the value
	 */
	public static ValueDescriptor<ConfigValue> asConfigValue(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		return new ValueDescriptor<>(valueOwnerDesc, value, new ValidatorOrigin(value.origin()), describe(value));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the list's members, or null if the value is not a list
	 */
	public static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.LIST ) return null;
		return new ValueDescriptor<>(valueOwnerDesc, new ArrayList<ConfigValue>((ConfigList) value), new ValidatorOrigin(value.origin()),
			describe(value));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not a list
	 * @return a descriptor of the list's members, or null if an error was added
	 */
	public static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		return orProblem(asConfigValueList(valueOwnerDesc, value), valueOwnerDesc, value, problems, Schema.Type.ARRAY);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor of the strings, or null if the value is not a list of strings only
	 */
	public static ValueDescriptor<List<String>> asStringList(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.LIST ) return null;
		List<String> strings = new ArrayList<>();
		for( ConfigValue cv : (ConfigList) value ) {
			if( cv.valueType() != ConfigValueType.STRING ) return null;
			strings.add((String) cv.unwrapped());
		}
		return new ValueDescriptor<>(valueOwnerDesc, strings, new ValidatorOrigin(value.origin()), describe(value));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @return a descriptor with a null value, or null if the value is not null
	 */
	public static ValueDescriptor<Object> asNull(String valueOwnerDesc, ConfigValue value)
	{
		BasicUtils.assertNotNull("value", value);
		if( value.valueType() != ConfigValueType.NULL ) return null;
		return new ValueDescriptor<>(valueOwnerDesc, null, new ValidatorOrigin(value.origin()));
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value
	 * @param problems receives an error if the value is not null
	 * @return a descriptor with a null value, or null if an error was added
	 */
	public static ValueDescriptor<Object> asNull(String valueOwnerDesc, ConfigValue value, ValidationProblemList problems)
	{
		return orProblem(asNull(valueOwnerDesc, value), valueOwnerDesc, value, problems, Schema.Type.NULL);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the value, a string holding a schema reference
	 * @param problems receives an error if the value is not a string or not a valid reference
	 * @return a descriptor of the reference, or null if an error was added
	 */
	public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDesc, ConfigValue value,
		ValidationProblemList problems)
	{
		ValueDescriptor<String> desc = asString(valueOwnerDesc, value, true, problems);
		if( desc == null ) return null;
		try {
			return new ValueDescriptor<>(valueOwnerDesc, new SchemaReference(desc.getValue()), desc.getOrigin());
		}
		catch( ValidationException e ) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaReferenceInvalid,
				desc.getOrigin(), e.getMessage()));
			return null;
		}
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the reference
	 * @param origin where the reference comes from
	 * @return a descriptor of the reference
	 */
	public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDesc, SchemaReference value,
		ValidatorOrigin origin)
	{
		BasicUtils.assertNotNull("value", value);
		return new ValueDescriptor<>(valueOwnerDesc, value, origin);
	}

	/**
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param value the reference
	 * @param origin where the reference comes from
	 * @param description a description of the reference
	 * @return a descriptor of the reference
	 */
	public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDesc, SchemaReference value,
		ValidatorOrigin origin, String description)
	{
		BasicUtils.assertNotNull("value", value);
		return new ValueDescriptor<>(valueOwnerDesc, value, origin, description);
	}

	/**
	 * Creates the error for a value that has none of the expected types.
	 *
	 * @param valueOwnerDesc description of the value's owner, may be null (the root)
	 * @param origin where the value comes from
	 * @param value the value
	 * @param types the expected types
	 * @return the problem
	 */
	public static ValidationProblem makeValueTypeProblem(String valueOwnerDesc, ValidatorOrigin origin, ConfigValue value,
		Schema.Type... types)
	{
		BasicUtils.assertNotNull("origin", origin);
		BasicUtils.assertNotNull("value", value);
		StringBuilder expected = new StringBuilder();
		for( int i = 0; i < types.length; i++ ) {
			if( i > 0 ) expected.append(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OR);
			expected.append(describe(types[i]));
		}
		boolean complex = value.valueType() == ConfigValueType.OBJECT || value.valueType() == ConfigValueType.LIST;
		String message = MessageFormat.format(complex ? SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE
				: SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
			ownerDescription(valueOwnerDesc), describe(value), expected, describe(value.valueType()));
		return new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.ValueWrongType, origin, message);
	}

	private static <T> ValueDescriptor<T> orProblem(ValueDescriptor<T> desc, String valueOwnerDesc, ConfigValue value,
		ValidationProblemList problems, Schema.Type type)
	{
		BasicUtils.assertNotNull("problems", problems);
		if( desc == null ) {
			problems.add(makeValueTypeProblem(valueOwnerDesc, new ValidatorOrigin(value.origin()), value, type));
		}
		return desc;
	}

	private static String ownerDescription(String valueOwnerDesc)
	{
		return (valueOwnerDesc == null) ? ValueDescriptor.ROOT_DESCRIPTION : valueOwnerDesc;
	}

	private static String describe(ConfigValue value)
	{
		return String.valueOf(value.unwrapped());
	}

	private static String describe(Schema.Type type)
	{
		return switch( type ) {
			case ARRAY -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_DESC;
			case BOOLEAN -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;
			case INTEGER, INTEGER_WITH_UNIT_SUFFIX -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC;
			case NULL -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
			case NUMBER -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;
			case OBJECT -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC;
			case STRING -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_STRING_DESC;
		};
	}

	private static String describe(ConfigValueType type)
	{
		return switch( type ) {
			case LIST -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_DESC;
			case BOOLEAN -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;
			case NULL -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
			case NUMBER -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;
			case OBJECT -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC;
			case STRING -> SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_STRING_DESC;
		};
	}
}
