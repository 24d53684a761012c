/*
 * Checks a string value from a HOCON configuration against its schema's string keywords: format,
 * minimum length, maximum length and pattern. validate first turns the ConfigValue into a string
 * descriptor, and only when that works does it run the four checks in that order. Each check reads
 * its keyword from the schema object, skips itself when the keyword is absent, and adds problems
 * to the shared list; the pattern check can also throw. Format names go through processFormat to
 * one method per format. Those methods use the static patterns and date layouts at the end of the
 * class, and the embedded-HOCON formats can start a nested Validator.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validator for schemas of string type, which layers string keywords on top of the checks the
 * superclass performs.
 */
class StringTypeValidator extends NoTypeValidator {

	/**
	 *	Construct a new string type validator for schema <code>s</code>.
	 * @param s schema
	 * @param v validator
	 */
	StringTypeValidator(Schema s, Validator v) {
		super(s, v);
	}

	/**
	 * The string checks are independent, so one value can collect several problems, for example
	 * both a length error and a pattern error.
	 */
	@Override
	void validate(String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems) {
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);
		DEBUG_LOGGER.trace("validating \"{}\" at {} as string", valueOwnerDesc, configValue.origin().description());
		ValueDescriptor<String> valueDesc;
		// A null descriptor means the value could not be read as a string, and all four
		// string-specific checks are then skipped.
		if ( (valueDesc = ValueDescriptorFactory.asString(valueOwnerDesc, configValue, true, getSchema(), problems)) != null ) {
			validateStringFormat(valueDesc, problems);
			validateStringMinLength(valueDesc, problems);
			validateStringMaxLength(valueDesc, problems);
			validateStringPattern(valueDesc, problems);
		}
		// Runs even when string conversion failed, so the inherited checks still apply to the
		// value.
		super.validate(valueOwnerDesc, configValue, problems);
	}

	/**
	 * Adds StringTooLong when the value's length exceeds maxLength; with maxLength 5, "abcdef"
	 * (length 6) fails and "abcde" passes. A maxLength that does not read as a long is silently
	 * ignored.
	 */
	private void validateStringMaxLength(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		ConfigValue cv;
		ValueDescriptor<Long> maxDesc;
		if ( (cv = getSchema().asConfigObject().get(Schema.Property.MAX_LENGTH.toString())) != null ) {
			if ( (maxDesc = ValueDescriptorFactory.asLong(Schema.Property.MAX_LENGTH.toString(), cv)) != null ) {
				// String.length counts UTF-16 code units, so a character outside the Basic
				// Multilingual Plane counts as two.
				if ( valueDesc.getValue().length() > maxDesc.getValue() ) {
					problems.add(new ValidationProblem(
							ValidationProblem.SeverityLevel.Error,
							ValidationProblem.ProblemType.StringTooLong,
							valueDesc.getOrigin(),
							createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringTooLong, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_LONG,
																															 valueDesc.getValueOwnerDescription(),
																															 valueDesc.getDescription(),
																															 maxDesc.getValue()))));
				}
			}
		}
	}

	/**
	 * Adds StringTooShort when the value is shorter than minLength; with minLength 3, "ab" fails
	 * and "abc" passes. A minLength that does not read as a long is ignored.
	 */
	private void validateStringMinLength(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		ConfigValue cv;
		ValueDescriptor<Long> minDesc;
		if ( (cv = getSchema().asConfigObject().get(Schema.Property.MIN_LENGTH.toString())) != null ) {
			if ( (minDesc = ValueDescriptorFactory.asLong(Schema.Property.MIN_LENGTH.toString(), cv)) != null ) {
				if ( valueDesc.getValue().length() < minDesc.getValue() ) {
					problems.add(new ValidationProblem(
							ValidationProblem.SeverityLevel.Error,
							ValidationProblem.ProblemType.StringTooShort,
							valueDesc.getOrigin(),
							createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringTooShort, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_SHORT,
																															 valueDesc.getValueOwnerDescription(),
																															 valueDesc.getDescription(),
																															 minDesc.getValue()))));
				}
			}
		}
	}

	/**
	 * The format keyword may be a single name or a list of names; any other form of the keyword
	 * results in no check at all.
	 */
	private void validateStringFormat(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		ConfigValue cv;
  		if ( (cv = getSchema().asConfigObject().get(Schema.Property.FORMAT.toString())) != null ) {
  			ValueDescriptor<String> formatStringDesc;
  			ValueDescriptor<List<String>> formatListDesc;
  			// A single format writes its problems directly into the caller's list.
  			if ( (formatStringDesc = ValueDescriptorFactory.asString(Schema.Property.FORMAT.toString(), cv, false)) != null ) {
  				String formatStr = formatStringDesc.getValue();
  				processFormat(formatStr, valueDesc, problems);
  			} else if ( ( formatListDesc = ValueDescriptorFactory.asStringList(Schema.Property.FORMAT.toString(), cv)) != null ) {
  				// the value is valid if it satisfies at least one of the listed formats
  				ValidationProblemList elementProblems = new ValidationProblemList();
  				// An empty list leaves failed true, but elementProblems is then empty, so nothing
  				// is reported and the value passes.
  				boolean failed = true;
  				for (String formatStr : formatListDesc.getValue()) {
  					int currentErrorCount = elementProblems.getErrorCount();
  					processFormat(formatStr, valueDesc, elementProblems);
  					if (elementProblems.getErrorCount() == currentErrorCount) {
  						failed = false;
  						break;
  					}
  				}
  				if (failed) {
  					problems.addAll(elementProblems);
  				}
  			}
  		}
	}

	/**
	 * Format names are matched exactly and case-sensitively, and an unrecognised name adds no
	 * problem, so that value passes.
	 */
	private void processFormat(String formatStr, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( formatStr.equals("date-time") ) {
			validateStringDateTime(valueDesc, problems);
		} else if ( formatStr.equals("email") ) {
			validateStringEmail(valueDesc, problems);
		} else if ( formatStr.equals("hostname") ) {
			validateStringHostName(valueDesc, problems);
		} else if ( formatStr.equals("ipv4") ) {
			validateStringIPv4(valueDesc, problems);
		} else if ( formatStr.equals("ipv6") ) {
			validateStringIPv6(valueDesc, problems);
		} else if ( formatStr.equals("uri") ) {
			validateStringURI(valueDesc, problems);
		} else if ( formatStr.equals("absoluteFilePath") ) {
			validateStringAbsoluteFilePath(valueDesc, problems);
		} else if ( formatStr.equals("date") ) {
			validateStringDate(valueDesc, problems);
		} else if ( formatStr.equals("date-time-kcs") ) {
			validateStringDateTimeKCS(valueDesc, problems);
		} else if ( formatStr.equals("filePath") ) {
			validateStringFilePath(valueDesc, problems);
		} else if ( formatStr.equals("embeddedConfiguration") ) {
			validateStringEmbeddedConfigHOCON(valueDesc, problems);
		} else if ( formatStr.equals("embeddedHOCON") ) {
			validateStringEmbeddedGenericHOCON(valueDesc, problems);
		} else if ( formatStr.equals("infinibandAddress") ) {
			validateStringInfinibandAddress(valueDesc, problems);
		} else if ( formatStr.equals("javaClass") ) {
			validateStringJavaClass(valueDesc, problems);
		} else if ( formatStr.equals("javaRegexp") ) {
			validateStringJavaRegexp(valueDesc, problems);
		} else if ( formatStr.equals("time") ) {
			validateStringTime(valueDesc, problems);
		} else if ( formatStr.equals("version") ) {
			validateStringVersion(valueDesc, problems);
		} else if ( formatStr.equals("versionRange") ) {
			validateStringVersionRange(valueDesc, problems);
		}
	}

	/**
	 * The value is accepted when either layout, with or without milliseconds, consumes the whole
	 * string. For example, "2020-01-02T03:04:05Z" fails the first layout because it has no ".SSS"
	 * and then matches the second.
	 */
	private void validateStringDateTime(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String dateTimeStr = valueDesc.getValue();
		ParsePosition p1;
		ParsePosition p2;
		// Checking that the parse position reaches the end rejects trailing text, because parse
		// alone stops quietly at the first character it cannot use.
		if ( ((new SimpleDateFormat(DATE_TIME_FORMAT)).parse(dateTimeStr,( p1 = new ParsePosition(0))) == null || p1.getIndex() != dateTimeStr.length()) &&

			 ((new SimpleDateFormat(DATE_TIME_NOFRAC_FORMAT)).parse(dateTimeStr,( p2 = new ParsePosition(0))) == null || p2.getIndex() != dateTimeStr.length()) ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidDateTime,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidDateTime, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE_TIME,
																													 valueDesc.getValueOwnerDescription(),
																													 valueDesc.getDescription()))));
		}
	}

	private void validateStringEmail(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( !EMAIL_PATTERN.matcher(valueDesc.getValue()).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidEmail,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidEmail, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL,
																													 valueDesc.getValueOwnerDescription(),
																													 valueDesc.getDescription()))));
		}
	}

	private void validateStringHostName(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( !HOST_NAME_PATTERN.matcher(valueDesc.getValue()).matches() || IPV4_PATTERN.matcher(valueDesc.getValue()).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidHostName,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidHostName, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME,
																														 valueDesc.getValueOwnerDescription(),
																														 valueDesc.getDescription()))));
		}
	}

	private void validateStringIPv4(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		Matcher m = IPV4_PATTERN.matcher(valueDesc.getValue());
		if ( !m.matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidIPV4,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidIPV4, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4,
																														 valueDesc.getValueOwnerDescription(),
																														 valueDesc.getDescription()))));
		} else {
			for ( int i = 1 ; i <= 4 ; i++ ) {
				// Each group holds at most three ASCII digits, so parseInt cannot overflow or
				// throw here.
				if ( Integer.parseInt(m.group(i)) > 255 ) {
					problems.add(new ValidationProblem(
							ValidationProblem.SeverityLevel.Error,
							ValidationProblem.ProblemType.StringInvalidIPV4,
							valueDesc.getOrigin(),
							createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidIPV4, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4,
																																 valueDesc.getValueOwnerDescription(),
																																 valueDesc.getDescription()))));
					// Stops after the first out-of-range group, so only one problem is reported
					// even if several groups are too large.
					break;
				}
			}
		}
	}

	/**
	 * Accepts any string matching one of the three shapes joined in IPV6_REGEXP: a "::hex:" prefix
	 * followed by an IPv4 address, eight full hex groups, or a form containing "::".
	 */
	private void validateStringIPv6(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( !IPV6_PATTERN.matcher(valueDesc.getValue()).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidIPV6,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidIPV6, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV6,
																														 valueDesc.getValueOwnerDescription(),
																														 valueDesc.getDescription()))));
		}
	}

	/**
	 * Only syntax is checked; relative references such as "a/b" also build a URI and are accepted.
	 */
	private void validateStringURI(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		try {
			new URI(valueDesc.getValue());
		} catch (URISyntaxException e) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidURI,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidURI, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI,
																													valueDesc.getValueOwnerDescription(),
																													valueDesc.getDescription()))));
		}
	}

	/**
	 * Runs the general file path check first, and returns early if that added any problem, so an
	 * unparsable path gets one problem rather than two.
	 */
	private void validateStringAbsoluteFilePath(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		int nProblems = problems.size();
		validateStringFilePath(valueDesc, problems);
		if ( problems.size() > nProblems ) {
			return;
		}
		Matcher m = ABSOLUTE_PATH_PATTERN.matcher(valueDesc.getValue());
		// find is used together with start() == 0 because in ABSOLUTE_PATH_REGEXP the ^ anchors
		// only the first alternative; without the position check, "x/C:/y" would be accepted.
		if ( !m.find() || m.start() != 0 ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidAbsoluteFilePath,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidAbsoluteFilePath, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_FILE_PATH,
																																	  valueDesc.getValueOwnerDescription(),
																																	  valueDesc.getDescription()))));
		}
	}

	/**
	 * The whole string must fit yyyy-MM-dd, so "2020-01-02" passes and "2020-01-02x" fails the
	 * end-position test.
	 */
	private void validateStringDate(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String dateStr = valueDesc.getValue();
		ParsePosition p1;
		if ( ((new SimpleDateFormat(DATE_FORMAT)).parse(dateStr,( p1 = new ParsePosition(0))) == null || p1.getIndex() != dateStr.length()) ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidDate,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidDate, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE,
																														valueDesc.getValueOwnerDescription(),
																														valueDesc.getDescription()))));
		}
	}

	/**
	 * Like the date check, but the layout adds a space and then a time of day with no zone, such
	 * as "2020-01-02 03:04:05".
	 */
	private void validateStringDateTimeKCS(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String dateTimeStr = valueDesc.getValue();
		ParsePosition p1;
		if ( ((new SimpleDateFormat(DATE_TIME_KCS_FORMAT)).parse(dateTimeStr,( p1 = new ParsePosition(0))) == null || p1.getIndex() != dateTimeStr.length()) ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidKCSDate,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidKCSDate, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_KCS_DATE,
																														valueDesc.getValueOwnerDescription(),
																														valueDesc.getDescription()))));
		}
	}

	/**
	 * The embeddedConfiguration format parses the text and also validates it against the envelope
	 * schema.
	 */
	private void validateStringEmbeddedConfigHOCON(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		validateStringHOCON(valueDesc, problems, true);
	}

	/**
	 * The embeddedHOCON format only checks that the text parses.
	 */
	private void validateStringEmbeddedGenericHOCON(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		validateStringHOCON(valueDesc, problems, false);
	}

	/**
	 * Reports problems inside the embedded text at their line in the outer file, using the base
	 * line that fixHOCONMultiLineStringLineNumber derives.
	 */
	private void validateStringHOCON(ValueDescriptor<String> valueDesc, ValidationProblemList problems, boolean validateEnvelope) {
		int baseLineNumber = fixHOCONMultiLineStringLineNumber(valueDesc);
		Config c;
		try (StringReader r = new StringReader(valueDesc.getValue())) {
			c = ConfigUtils.parseReader(r);
		} catch (ConfigException e) {
			int errorLineNumber = e.origin().lineNumber();
			int actualLineNumber = baseLineNumber + (errorLineNumber == -1 ? 0 : errorLineNumber) - 1;
			ValidatorOrigin newOrigin = new ValidatorOrigin(valueDesc.getOrigin().getLocation(), actualLineNumber);
			String s = e.origin().description();
			String msg = e.getMessage();
			// Removes the parser's origin description, plus the two characters after it, from the
			// front of the message, so the text names only the problem and not the internal reader
			// source.
			if ( msg.startsWith(s) ) {
				msg = msg.substring(s.length()+2);
			}
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidHOCON,
					newOrigin,
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidHOCON, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOCON,
																													valueDesc.getValueOwnerDescription(),
																														msg))));
			// Returning here keeps c definitely assigned on the path that follows.
			return;
		}
		// Generic HOCON stops after a successful parse and never runs the envelope schema.
		if (!validateEnvelope) {
			return;
		}
		// The nested Validator shares this validator's schema loader. Each problem it finds keeps
		// its severity, type and description but gets an origin moved into the outer file.
		for (ValidationProblem p : new Validator(getValidator().getSchemaLoader()).validate(c, SchemaReference.ENVELOPE_SCHEMA_REFERENCE)) {
			int errorLineNumber = p.getOrigin().getLineNumber();
			int actualLineNumber = baseLineNumber + (errorLineNumber == -1 ? 0 : errorLineNumber) - 1;
			ValidatorOrigin newOrigin = new ValidatorOrigin(valueDesc.getOrigin().getLocation(), actualLineNumber);
			problems.add(new ValidationProblem(
					p.getSeverityLevel(),
					p.getType(),
					newOrigin,
					p.getDescription()));
		}
	}

	private int fixHOCONMultiLineStringLineNumber(ValueDescriptor<String> valueDesc) {
		int n = valueDesc.getOrigin().getLineNumber();
		int i=0;
		// indexOf returns -1 when no newline remains, and adding 1 makes that 0, which ends the
		// loop; any other result is the search start after the newline just found.
		while ( (i = valueDesc.getValue().indexOf("\n", i) + 1) != 0) {
			n--;
		}
		return n;
	}

	/**
	 * Only asks the default file system whether it can build a Path from the text, so what counts
	 * as invalid depends on the platform the validator runs on.
	 */
	private void validateStringFilePath(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		try {
			Paths.get(valueDesc.getValue());
		} catch (InvalidPathException e) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidFilePath,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidFilePath, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_FILE_PATH,
																															valueDesc.getValueOwnerDescription(),
																															valueDesc.getDescription()))));
		}
	}

	private void validateStringInfinibandAddress(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String v = valueDesc.getValue();
		// The value must carry the literal seven-character prefix "IPoSDP:", hence substring(7),
		// and the rest must be a hostname. Unlike the hostname format, a dotted quad is allowed
		// after the prefix.
		if ( !v.startsWith("IPoSDP:") || !HOST_NAME_PATTERN.matcher(v.substring(7)).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidInfinibandAddress,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidInfinibandAddress, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_INFINIBAND,
																																		valueDesc.getValueOwnerDescription(),
																																		valueDesc.getDescription()))));
		}
	}

	/**
	 * Each dot-separated part must be a non-empty Java identifier, so "com.example.Main" passes
	 * while "com..Main" and "1abc" fail.
	 */
	private void validateStringJavaClass(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String[] parts = valueDesc.getValue().split("\\.");
		boolean fail = false;
		for ( String part : parts ) {
			int len = part.length();
			if ( len == 0 ) {
				fail = true;
				break;
			}
			if ( !Character.isJavaIdentifierStart(part.charAt(0)) ) {
				fail = true;
				break;
			}
			for ( int i=1 ; i<len ; i++) {
				// This break leaves only the character loop, but fail stays set, so the result is
				// already decided.
				if ( !Character.isJavaIdentifierPart(part.charAt(i)) ) {
					fail = true;
					break;
				}
			}
		}
		// A value made only of dots, such as ".", splits into zero parts and never enters the
		// loop, so parts.length == 0 is what rejects it; "" splits into one empty part and fails
		// on its length.
		if ( parts.length == 0 || fail ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidJavaClass,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidJavaClass, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_JAVA_CLASS,
																														   valueDesc.getValueOwnerDescription(),
																														   valueDesc.getDescription()))));
		}
	}

	/**
	 * The value passes when it compiles as a java.util.regex pattern; any exception from compile
	 * is reported as an invalid regexp.
	 */
	private void validateStringJavaRegexp(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		try {
			Pattern.compile(valueDesc.getValue());
		} catch (Exception e) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidRegexp,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidRegexp, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP,
																														  valueDesc.getValueOwnerDescription(),
																														  valueDesc.getDescription()))));
		}
	}

	/**
	 * Same approach as the date-time check, applied to a time of day with a required zone, with or
	 * without milliseconds.
	 */
	private void validateStringTime(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		String timeStr = valueDesc.getValue();
		ParsePosition p1;
		ParsePosition p2;
		if ( ((new SimpleDateFormat(TIME_FORMAT)).parse(timeStr,( p1 = new ParsePosition(0))) == null || p1.getIndex() != timeStr.length()) &&

			 ((new SimpleDateFormat(TIME_NOFRAC_FORMAT)).parse(timeStr,( p2 = new ParsePosition(0))) == null || p2.getIndex() != timeStr.length()) ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidTime,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidTime, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_TIME,
																													 valueDesc.getValueOwnerDescription(),
																													 valueDesc.getDescription()))));
			}
	}

	/**
	 * Accepts one to three dot-separated numbers, with a hyphenated qualifier allowed only after
	 * three numbers; "1.2.3-SNAPSHOT" passes and "1.2-x" fails.
	 */
	private void validateStringVersion(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( !VERSION_PATTERN.matcher(valueDesc.getValue()).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidMavenVersion,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidMavenVersion, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION,
																															valueDesc.getValueOwnerDescription(),
																															valueDesc.getDescription()))));

		}
	}

	/**
	 * A bracket or parenthesis, a required lower version, a comma, an optional upper version, then
	 * a closing bracket or parenthesis; "[1.0,2.0)" and "[1.0,)" pass, and "(,1.0]" fails because
	 * the lower bound is missing.
	 */
	private void validateStringVersionRange(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if ( !VERSION_RANGE_PATTERN.matcher(valueDesc.getValue()).matches() ) {
			problems.add(new ValidationProblem(
					ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidMavenVersionRange,
					valueDesc.getOrigin(),
					createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidMavenVersionRange, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_MAVEN_VERSION_RANGE,
																															valueDesc.getValueOwnerDescription(),
																															valueDesc.getDescription()))));
		}
	}

	/**
	 * Pattern.matches must cover the whole value. For example, pattern "a+" rejects "aab", because
	 * find-style partial matching is not used.
	 */
	private void validateStringPattern(ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		ConfigValue cv;
		ValueDescriptor<String> patternDesc;
		if ( (cv = getSchema().asConfigObject().get(Schema.Property.PATTERN.toString())) != null ) {
			if ( (patternDesc = ValueDescriptorFactory.asString(Schema.Property.PATTERN.toString(), cv, true)) != null ) {
				try {
					if ( !Pattern.matches( patternDesc.getValue(), valueDesc.getValue()) ) {
						problems.add(new ValidationProblem(
								ValidationProblem.SeverityLevel.Error,
								ValidationProblem.ProblemType.StringInvalidRegexpMatch,
								valueDesc.getOrigin(),
								createErrorMessage(valueDesc, ValidationProblem.ProblemType.StringInvalidRegexpMatch, MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP_MATCH,
																																			valueDesc.getValueOwnerDescription(),
																																			valueDesc.getDescription(),
																																			patternDesc.getValue()))));
					}
				} catch (Exception e) {
					// A pattern that fails to compile is a fault in the schema, not in the
					// configuration, so it aborts validation with an exception instead of adding a
					// problem.
					throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_PATTERN_PROPERTY_REGEXP,
																		  patternDesc.getOrigin()),
													 e);
				}
			}
		}
	}

	/**
	 * Three alternatives: a leading slash or backslash, a drive letter followed by a slash or
	 * backslash, or a "\\name\" network prefix.
	 */
	private static final String ABSOLUTE_PATH_REGEXP = "^[/\\\\]|([A-Za-z]:(/|\\\\))|(\\\\\\\\[a-zA-Z@$0-9_.-]+\\\\)";
	private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile(ABSOLUTE_PATH_REGEXP);

	/**
	 * The date layouts are kept as strings, and a new SimpleDateFormat is built for each check
	 * rather than sharing one instance.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final String DATE_TIME_KCS_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 'T' is a literal separator and XXX takes an ISO 8601 zone such as "Z" or "+01:00".
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final String DATE_TIME_NOFRAC_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/**
	 * A hostname label starts with a letter or digit and continues with letters, digits or
	 * hyphens; no label length is enforced.
	 */
	private static final String HOST_LABEL_PART_REGEXP = "[\\p{Alnum}](?:[\\p{Alnum}-])*";
	/**
	 * MessageFormat substitutes the label regex for {0} twice, giving one label followed by zero
	 * or more dot-prefixed labels.
	 */
	private static final String HOST_NAME_PART_REGEXP = MessageFormat.format("{0}(?:\\.{0})*", HOST_LABEL_PART_REGEXP);

	private static final String EMAIL_REGEXP = MessageFormat.format("^[^@]+@{0}$", HOST_NAME_PART_REGEXP);
	private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEXP);

	private static final String HOST_NAME_REGEXP = MessageFormat.format("^{0}$", HOST_NAME_PART_REGEXP);
	private static final Pattern HOST_NAME_PATTERN = Pattern.compile(HOST_NAME_REGEXP);

	/**
	 * The four capture groups are what validateStringIPv4 reads as group(1) to group(4) to check
	 * the 255 limit.
	 */
	private static final String IPV4_PART_REGEXP = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
	private static final String IPV4_REGEXP = MessageFormat.format("^{0}$", IPV4_PART_REGEXP);
	private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEXP);

	/**
	 * Inside a MessageFormat pattern, the quoted '{' and '}' keep the regex quantifier braces
	 * literal, so only {0} is replaced by the IPv4 part.
	 */
	private static final String IPV6_IPV4_REGEXP_PART = MessageFormat.format("::[\\p'{'XDigit'}']'{'1,4'}':{0}", IPV4_PART_REGEXP);
	private static final String IPV6_STD_REGEXP_PART = "(?:[\\p{XDigit}]{1,4}:){7}(?:[\\p{XDigit}]{1,4})";
	private static final String IPV6_ZERO_REPLACE_REGEXP_PART = "^((?:[\\p{XDigit}]{1,4}(?::[\\p{XDigit}]{1,4})*)?)::((?:[\\p{XDigit}]{1,4}(?::[\\p{XDigit}]{1,4})*)?)$";
	/**
	 * Matcher.matches, which is how IPV6_PATTERN is used, already requires the whole string to
	 * match whichever alternative succeeds.
	 */
	private static final String IPV6_REGEXP = MessageFormat.format("^(?:{0})|(?:{1})|(?:{2})$", IPV6_IPV4_REGEXP_PART, IPV6_STD_REGEXP_PART, IPV6_ZERO_REPLACE_REGEXP_PART);
	private static final Pattern IPV6_PATTERN = Pattern.compile(IPV6_REGEXP);
	
	/**
	 * The time layouts mirror the date-time pair without the date and the 'T' separator.
	 */
	private static final String TIME_FORMAT = "HH:mm:ss.SSSXXX";
	private static final String TIME_NOFRAC_FORMAT = "HH:mm:ssXXX";

	/**
	 * The qualifier excludes commas so that a version embedded in VERSION_RANGE_REGEXP cannot
	 * swallow the range separator.
	 */
	private static final String VERSION_PART_REGEXP = "[0-9]+(?:\\.[0-9]+(?:\\.[0-9]+(?:\\-[^,]+)?)?)?";
	private static final String VERSION_REGEXP = MessageFormat.format("^{0}$", VERSION_PART_REGEXP);
	private static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEXP);

	/**
	 * {0} appears twice, so the lower and upper bounds follow the same version grammar.
	 */
	private static final String VERSION_RANGE_REGEXP = MessageFormat.format("^[\\[(](?:{0}),(?:{0})?[)\\]]$", VERSION_PART_REGEXP);
	private static final Pattern VERSION_RANGE_PATTERN = Pattern.compile(VERSION_RANGE_REGEXP);
}
