package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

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
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * SLD Integer with unit suffix value type validation for type
 */
public class IntegerWithUnitSuffixTypeValidatorDraft04
extends
TypeValidator
{

	/**
	 * Compiled once and shared by isValidInstance and validate.
	 */
	private static final Pattern UNIT_SUFFIX_PATTERN;

	static {
		final StringBuilder sb = new StringBuilder();
		// Only unsigned digits are allowed, with no sign, decimal point or whitespace. So "512MiB"
		// and "64" match, while "-1k", "1.5GB" and "10 MB" do not.
		sb.append("^[0-9]+(?:"); // Always starts with one or more digits //$NON-NLS-1$
		sb.append("B|b|byte|bytes|"); // Byte //$NON-NLS-1$
		sb.append("kB|kilobyte|kilobytes|"); // Kilobyte //$NON-NLS-1$
		sb.append("MB|megabyte|megabytes|"); // Megabyte //$NON-NLS-1$
		sb.append("GB|gigabyte|gigabytes|"); // Gigabyte //$NON-NLS-1$
		sb.append("TB|terabyte|terabytes|"); // Terabyte //$NON-NLS-1$
		sb.append("PB|petabyte|petabytes|"); // Petabyte //$NON-NLS-1$
		sb.append("EB|exabyte|exabytes|"); // Exabyte //$NON-NLS-1$
		// Matching is case-sensitive. "KB" is in no alternative, so it is rejected, while "kB",
		// "K" and "KiB" are accepted.
		sb.append("K|k|Ki|KiB|kibibyte|kibibytes|"); // Kibibyte //$NON-NLS-1$
		sb.append("M|m|Mi|MiB|mebibyte|mebibytes|"); // Mebibyte //$NON-NLS-1$
		sb.append("G|g|Gi|GiB|gibibyte|gibibytes|"); // Gibibyte //$NON-NLS-1$
		sb.append("T|t|Ti|TiB|tebibyte|tebibytes|"); // Tebibyte //$NON-NLS-1$
		sb.append("P|p|Pi|PiB|pebibyte|pebibytes|"); // Pebibyte //$NON-NLS-1$
		sb.append("E|e|Ei|EiB|exbibyte|exbibytes|"); // Exbibyte //$NON-NLS-1$
		sb.append(")?$"); // Ends with an optional suffix and nothing else //$NON-NLS-1$
		UNIT_SUFFIX_PATTERN = Pattern.compile(sb.toString());
	}

	/**
	 * Constructor
	 */
	IntegerWithUnitSuffixTypeValidatorDraft04() {
		// Chaining to the integer validator means integer rules such as powerOfTwo are applied to
		// the converted byte count. For example, "4k" becomes 4096 and passes, while "3k" becomes
		// 3072 and fails.
		this(new IntegerTypeValidatorDraft04());
	}


	/*
	 * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#isValidInstance(com.typesafe.config.ConfigValue)
	 */
	@Override
	public boolean isValidInstance(
			final ConfigValue configValue) {
		BasicUtils.assertNotNull("configValue", configValue); //$NON-NLS-1$
		final ValidationProblemList problems = new ValidationProblemList();
		// Is it already a number
		ValueDescriptorFactory.asLong(null,
		                                configValue,
		                                problems);
		// A plain integer is accepted as is. A string gets a second chance through the suffix
		// pattern, and any other value type is rejected.
		if (problems.getErrorCount() == 0) {
			return true;
		}
		else {
			// One more chance to verify that it is otherwise expressed correctly for an integer
			if (configValue.valueType().equals(ConfigValueType.STRING)) {
				return isValidFormat(configValue.unwrapped().toString());
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Constructor for sub-classing.
	 *
	 * @param integerTypeValidator
	 */
	protected IntegerWithUnitSuffixTypeValidatorDraft04(final IntegerTypeValidatorDraft04 integerTypeValidator) {
		// The integer validator must be passed to super before the null assertion can run.
		super(
				                /* extends */new TypeValidator[] {
				                                integerTypeValidator
			                });
		BasicUtils.assertNotNull("integerTypeValidator", integerTypeValidator); //$NON-NLS-1$
	}

	/*
	 * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#validate(com.tibco.ep.dtm.configuration.hocon.schema.Schema,
	 *      com.tibco.ep.dtm.configuration.hocon.schema.Validator, java.lang.String, com.typesafe.config.ConfigValue,
	 *      com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList)
	 */
	@Override
	public void validate(
			final Schema schema,
			final Validator validator,
			final String valueOwnerDesc,
			final ConfigValue configValue,
			final ValidationProblemList problems) {
		// Validate parameters
		BasicUtils.assertNotNull("schema", schema); //$NON-NLS-1$
		BasicUtils.assertNotNull("validator", validator); //$NON-NLS-1$
		BasicUtils.assertNotNull("configValue", configValue); //$NON-NLS-1$
		BasicUtils.assertNotNull("problems", problems); //$NON-NLS-1$

		// Log trace message
		getLogger().trace("validating \"{}\" at {} as integerWithUnitSuffix", //$NON-NLS-1$
		                valueOwnerDesc,
		                configValue.origin().description());

		// Numbers skip suffix handling and go straight to the integer rules, so their value is
		// taken as is without any unit scaling.
		if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
			// Perform integer validations
			super.validate(schema,
			                validator,
			                valueOwnerDesc,
			                configValue,
			                problems);
		}
		else {
			// Check the string representation
			final ValueDescriptor<String> valueDesc = /* Map to a string representation */
			                ValueDescriptorFactory.asString(valueOwnerDesc,
			                                configValue,
			                                false);
			// This branch handles a value with no string form, such as an object or list. It is
			// reported as an invalid suffix rather than a type error.
			if (valueDesc == null) {
				problems.add(/* Problem */new ValidationProblem(
				                /* Severity level */SeverityLevel.Error,
				                /* Problem type */ProblemType.IntegerUnitSuffixInvalid,
				                /* Origin */new ValidatorOrigin(configValue.origin()),
				                /* Error message */JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
				                                ProblemType.IntegerUnitSuffixInvalid,
				                                valueOwnerDesc,
				                                configValue.origin().description(),
				                                MessageFormat.format(SchemaMessageBundle.INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID,
				                                                valueOwnerDesc))));
			}
			else {
				if (!isValidFormat(valueDesc.getValue())) {
					problems.add(/* Problem */new ValidationProblem(
					                /* Severity level */SeverityLevel.Error,
					                /* Problem type */ProblemType.IntegerUnitSuffixInvalid,
					                /* Origin */new ValidatorOrigin(configValue.origin()),
					                /* Error message */JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
					                                ProblemType.IntegerUnitSuffixInvalid,
					                                valueDesc.getValueOwnerDescription(),
					                                valueDesc.getDescription(),
					                                MessageFormat.format(SchemaMessageBundle.INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID,
					                                                valueDesc.getValueOwnerDescription(),
					                                                valueDesc.getDescription()))));
				} else {
					// Massage for a number representation and perform validations with parent
					final Config config = /* Wrap in config object to get required conversion */ConfigFactory
					                .empty()
					                .withValue("dontcare",
					                                configValue);
					// getBytes applies the unit. For example, "2k" gives 2048 and "1kB" gives
					// 1000. The original origin is put back so problems raised by the parent point
					// to where the value was written. isValidFormat has already rejected a value
					// too large for a long, so getBytes does not throw here.
					final ConfigValue numericConfigValue = /* Unwrap it again as number */ConfigValueFactory
					                .fromAnyRef(config.getBytes("dontcare")) //$NON-NLS-1$
					                .withOrigin(configValue.origin());
					// Perform validation that are defined in the parent of this type
					super.validate(schema,
					                validator,
					                valueOwnerDesc,
					                numericConfigValue,
					                problems);
				}
			}

		}
	}

	/**
	 * Checks if value has a valid format for isValidInstance and validate methods
	 *
	 * @param val
	 *            string representation
	 * @return isValid
	 */
	private boolean isValidFormat(
			final String val) {
		// matches() must cover the whole string, so trailing text after a valid suffix fails.
		if (!UNIT_SUFFIX_PATTERN.matcher(val).matches()) {
			return false;
		}
		// The pattern allows any number of digits, so a byte count beyond the range of a long
		// passes it; getBytes rejects that one.
		try {
			ConfigFactory.empty().withValue("dontcare", ConfigValueFactory.fromAnyRef(val)).getBytes("dontcare"); //$NON-NLS-1$
			return true;
		}
		catch (ConfigException.BadValue e) {
			return false;
		}
	}
}
