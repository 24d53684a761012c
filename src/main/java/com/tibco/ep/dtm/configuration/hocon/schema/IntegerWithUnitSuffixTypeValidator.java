/*
 * Validates integers that may carry a byte-size unit suffix. Numbers and nulls go straight to the
 * NumberTypeValidator checks. Any other value must be a string of decimal digits with an optional
 * unit from a fixed list. A matching string is converted to a byte count by Typesafe Config's size
 * parsing. The result keeps the original origin and goes through the inherited number checks, so
 * schema limits compare against bytes rather than the written figure.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class IntegerWithUnitSuffixTypeValidator extends NumberTypeValidator {

	/**
	 * Built once at class load. It accepts unsigned digits directly followed by at most one unit,
	 * so "10MB" and "512" match but "10 MB", "-1k" and "1.5G" do not.
	 */
	private static final Pattern UNIT_SUFFIX_PATTERN;
	
	static {
		StringBuilder sb = new StringBuilder();
		sb.append("^[0-9]+(?:");
		sb.append(  "B|b|byte|bytes|");
		sb.append(  "kB|kilobyte|kilobytes|");
		sb.append(  "MB|megabyte|megabytes|");
		sb.append(  "GB|gigabyte|gigabytes|");
		sb.append(  "TB|terabyte|terabytes|");
		sb.append(  "PB|petabyte|petabytes|");
		sb.append(  "EB|exabyte|exabytes|");
		sb.append(  "K|k|Ki|KiB|kibibyte|kibibytes|");
		sb.append(  "M|m|Mi|MiB|mebibyte|mebibytes|");
		sb.append(  "G|g|Gi|GiB|gibibyte|gibibytes|");
		sb.append(  "T|t|Ti|TiB|tebibyte|tebibytes|");
		sb.append(  "P|p|Pi|PiB|pebibyte|pebibytes|");
		sb.append(  "E|e|Ei|EiB|exbibyte|exbibytes|");
		// The trailing bar on the last unit line leaves an empty alternative in the group, which
		// accepts the same inputs as the optional group alone.
		sb.append(")?$");
		UNIT_SUFFIX_PATTERN = Pattern.compile(sb.toString());
	}
	
	IntegerWithUnitSuffixTypeValidator(Schema schema, Validator validator) {
		super(schema, validator);		
	}	
	
	void validate(String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		DEBUG_LOGGER.trace("validating \"{}\" at {} as integerWithUnitSuffix", valueOwnerDesc, configValue.origin().description());
		
		// Plain numbers need no suffix parsing, and nulls are left for the inherited checks to
		// judge.
		if (configValue.valueType().equals(ConfigValueType.NUMBER)) {
			super.validate(valueOwnerDesc, configValue, problems);
			return;
		}
		else if (configValue.valueType().equals(ConfigValueType.NULL)) {
			super.validate(valueOwnerDesc, configValue, problems);
			return;
		}

		// A value that cannot be read as a string is reported as an invalid unit suffix.
		
		ValueDescriptor<String> valueDesc = ValueDescriptorFactory.asString(valueOwnerDesc, configValue, false);
		if (valueDesc == null) {
			problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.IntegerUnitSuffixInvalid, new ValidatorOrigin(configValue.origin()),
											   ValidationProblem.createErrorMessage(getSchema(), ProblemType.IntegerUnitSuffixInvalid, valueOwnerDesc, configValue.unwrapped().toString(), 
													   							    MessageFormat.format(SchemaMessageBundle.INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID, valueOwnerDesc))));
			return;
		}
		Matcher matcher = UNIT_SUFFIX_PATTERN.matcher(valueDesc.getValue());
		if (!matcher.matches()) {
			problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.IntegerUnitSuffixInvalid, new ValidatorOrigin(configValue.origin()),
											   createErrorMessage(valueDesc, ProblemType.IntegerUnitSuffixInvalid, 
													              MessageFormat.format(SchemaMessageBundle.INTEGER_WITH_SUFFIX_INTEGER_UNIT_SUFFIX_INVALID, 
							  																   valueDesc.getValueOwnerDescription(),
							  										  		   		   valueDesc.getDescription()))));
			return;
		}
		
		// Convert the string to bytes and pass this on to the base class as a derived ConfigValue. The key "xxx"
		// is only a temporary holder for the value.
		
		Config config = ConfigFactory.empty().withValue("xxx", configValue);
		// getBytes applies the unit multiplier, so "2k" becomes 2048 and "2kB" becomes 2000.
		// Wrapping the long back into a ConfigValue lets the inherited checks treat it as an
		// ordinary number.
		super.validate(valueOwnerDesc, ConfigValueFactory.fromAnyRef(config.getBytes("xxx")).withOrigin(configValue.origin()), problems);
	}
}
