package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.StringTypeValidatorDraft06;

import java.net.IDN;
import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * TypeValidator for strings based on Draft 07 of the JSON Schema specification.
 */
public class StringTypeValidatorDraft07 extends StringTypeValidatorDraft06 {
	
	/**
	 * Internationalized e-mail addresses
	 */
	protected static final String FORMAT_IDN_EMAIL = "idn-email";
	/**
	 * "Internationalized" domain names
	 */
	protected static final String FORMAT_IDN_HOSTNAME = "idn-hostname";
	/**
	 * IRIs
	 */
	protected static final String FORMAT_IRI = "iri";
	/**
	 * IRI references
	 */
	protected static final String FORMAT_IRI_REFERENCE = "iri-reference";
	/**
	 * Java regular expressions (see {@link java.util.regex.Pattern})
	 */
	protected static final String FORMAT_REGEX = "regex";
	/**
	 * Relative JSON Pointers
	 */
	protected static final String FORMAT_RELATIVE_JSON_POINTER = "relative-json-pointer";
	
	/**
	 * Local part is either dot-separated atoms, with any non-ASCII character allowed wherever a
	 * letter or digit is, or a double-quoted string. The domain is either dot-separated labels or
	 * a bracketed address literal. Labels may not start or end with '-', and at least one dot is
	 * required, so "user@localhost" does not match.
	 */
	private static final String IDN_EMAIL_REGEXP =
			"(?:[\\P{ASCII}\\p{Alnum}!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\P{ASCII}\\p{Alnum}!#$%&'*+/=?^_`{|}~-]+)*"
			+ "|\"(?:[\\x01-\\x08\\x0b\\x0c\\x0e-\\x1f\\x21\\x23-\\x5b\\x5d-\\x7f]"
			+ "|\\\\[\\x01-\\x09\\x0b\\x0c\\x0e-\\x7f])*\")"
			+ "@"
				+ "(?:(?:[\\P{ASCII}\\p{Alnum}](?:[\\P{ASCII}\\p{Alnum}-]*[\\P{ASCII}\\p{Alnum}])?\\.)+[\\P{ASCII}\\p{Alnum}](?:[\\P{ASCII}\\p{Alnum}-]*[\\P{ASCII}\\p{Alnum}])?"
				+ "|\\[(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
					+ "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?"
					+ "|[\\p{Alnum}-]*[\\p{Alnum}]:(?:[\\x01-\\x08\\x0b\\x0c\\x0e-\\x1f\\x21-\\x5a\\x53-\\x7f]"
					+ "|\\\\[\\x01-\\x09\\x0b\\x0c\\x0e-\\x7f])+)\\])";

	/**
	 * The regular expression pattern corresponding to {@link #IDN_EMAIL_REGEXP}.
	 */
	private static final Pattern IDN_EMAIL_PATTERN = Pattern.compile(IDN_EMAIL_REGEXP);
	
	/**
	 * Default constructor
	 */
	protected StringTypeValidatorDraft07() {
		this(new BaseTypeValidatorDraft07());
	}
	
	/**
	 * Construct an instance of {@link StringTypeValidatorDraft07} with the specified {@link BaseTypeValidatorDraft07}.
	 * 
	 * @param baseTypeValidator the {@link BaseTypeValidatorDraft07} to be used by this {@link StringTypeValidatorDraft07}
	 */
	public StringTypeValidatorDraft07(BaseTypeValidatorDraft07 baseTypeValidator){
		super(baseTypeValidator);
	}
	
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processFormat(Schema schema,
								 Validator validator,
								 String formatStr,
								 ValueDescriptor<String> valueDesc,
								 ValidationProblemList problems) {
		// The Draft 07 formats are tested first. Any other format name goes to the Draft 06
		// handling, so these names take precedence over anything the superclass knows.
		if(formatStr.equals(FORMAT_IDN_EMAIL)) {
			validateStringIDNEmail(schema, valueDesc, problems);
		} else if(formatStr.equals(FORMAT_IDN_HOSTNAME)) {
			validateStringIDNHostName(schema, valueDesc, problems);
		} else if(formatStr.equals(FORMAT_IRI)) {
			validateStringIRI(schema, valueDesc, problems);
		} else if(formatStr.equals(FORMAT_IRI_REFERENCE)) {
			validateStringIRIReference(schema, valueDesc, problems);
		} else if(formatStr.equals(FORMAT_REGEX)) {
			validateStringJavaRegexp(schema, valueDesc, problems);
		} else if(formatStr.equals(FORMAT_RELATIVE_JSON_POINTER)) {
			validateStringRelativeJSONPointer(schema, valueDesc, problems);
		} else {
			super.processFormat(schema, validator, formatStr, valueDesc, problems);
		}
	}
	
	private void validateStringIDNEmail(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		if(!IDN_EMAIL_PATTERN.matcher(valueDesc.getValue()).matches()) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidEmail,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft07.INSTANCE.createErrorMessage(schema.asConfigObject(),
							ValidationProblem.ProblemType.StringInvalidEmail,
							valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(),
							MessageFormat.format(
									SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL,
									valueDesc.getValueOwnerDescription(),
									valueDesc.getDescription()))));
		}
	}
	
	private void validateStringIDNHostName(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		try {
			// The converted result is discarded; only whether the conversion throws matters. STD3
			// rules reject labels containing characters other than letters, digits and '-', and
			// labels that start or end with '-'.
			IDN.toASCII(valueDesc.getValue(), IDN.USE_STD3_ASCII_RULES);
		} catch(IllegalArgumentException iae) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidHostName,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft07.INSTANCE.createErrorMessage(schema.asConfigObject(),
							ValidationProblem.ProblemType.StringInvalidHostName,
							valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(),
							MessageFormat.format(
									SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME,
									valueDesc.getValueOwnerDescription(),
									valueDesc.getDescription()))));
		}
	}
	
	private void validateStringIRI(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		// The value is not checked: every IRI value gets this warning whatever its content.
		addUnsupportedFeatureWarning(schema, valueDesc, problems, SchemaMessageBundle.SCHEMA_FEATURE_FORMAT_IRI);
	}
	
	private void validateStringIRIReference(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		addUnsupportedFeatureWarning(schema, valueDesc, problems, SchemaMessageBundle.SCHEMA_FEATURE_FORMAT_IRI_REFERENCE);
	}
	
	private void validateStringRelativeJSONPointer(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
		/*
		 * A relative JSON pointer is a non-negative integer followed by either
		 * '#' or a JSON pointer (or nothing).
		 */
		String s = valueDesc.getValue();
		int i = 0;
		boolean error = false;
		// Scan the leading decimal digits; i stops at the first non-digit, e.g. "12/a" gives i =
		// 2. The digits are never parsed, so there is no length or range limit.
		for(; i< s.length(); i++) {
			char c = s.charAt(i);
			if(c < '0' || c > '9') {
				break;
			}
		}
		// Also covers the empty string and values such as "/a" or "#".
		if(i == 0) {
			//No non-negative integer
			error = true;
		} else if(i == s.length()) {
			//No json-pointer or '#'
			return;
		} else {
			//Must be json-pointer or '#'
			char c = s.charAt(i);
			// '#' must be the last character: "1#" passes, "1#/a" fails.
			if(c == '#') {
				//valid path followed by '#'?
				i++;
				if(i != s.length()) {
					error = true;
				}
			} else if(c == '/') {
				//Assume '/' starts json-pointer
				String str = s.substring(i);
				// Problems from the JSON pointer check are kept out of the caller's list. Only
				// their count is used, so a single relative-pointer error is reported instead of
				// pointer messages.
				ValidationProblemList dontCare = new ValidationProblemList();
				ValueDescriptor<String> ptrDesc = ValueDescriptorFactory.asString(valueDesc.getValueOwnerDescription(), str, valueDesc.getOrigin()); 
				validateStringJSONPointer(schema, ptrDesc, dontCare);
				if(dontCare.getErrorCount() > 0) {
					error = true;
				}
			} else {
				// Any other character after the digits is an error, e.g. "1a".
				error = true;
			}
		}
		
		if(error) {
			problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
					ValidationProblem.ProblemType.StringInvalidRelativeJSONPointer,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft07.INSTANCE.createErrorMessage(schema.asConfigObject(),
							ValidationProblem.ProblemType.StringInvalidRelativeJSONPointer,
							valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(),
							MessageFormat.format(
									SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_RELATIVE_JSON_POINTER,
									valueDesc.getValueOwnerDescription(),
									valueDesc.getDescription()))));
		}
	}
	
	/**
	 * Add an {@link ValidationProblem ValidationProblem} instance of type {@link ValidationProblem.ProblemType#UnsupportedSpecFeature ProblemType.UnsupportedSpecFeature}
	 * with level  {@link ValidationProblem.SeverityLevel#Warning SeverityLevel.Warning} to the specified {@link ValidationProblemList}.
	 * <p>
	 * This method implies that whatever JSON Schema feature the description stands for is not supported by the implementation.
	 * @param schema the {@link Schema} the string under test belongs to
	 * @param valueDesc the {@link ValueDescriptor} for the string to be validated
	 * @param problems the {@link ValidationProblemList} to which the instance of {@link ValidationProblem} shall be added.
	 * @param featureDesc a human-readable description of the JSON Schema feature that is reported by the {@link ValidationProblem}
	 */
	private void addUnsupportedFeatureWarning(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems, String featureDesc) {
		// Reported as a warning, not an error, so an unsupported format alone does not add to the
		// error count.
		problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Warning,
				ValidationProblem.ProblemType.UnsupportedSpecFeature,
				valueDesc.getOrigin(),
				JSONSchemaSpecificationDraft07.INSTANCE.createErrorMessage(schema.asConfigObject(),
						ValidationProblem.ProblemType.UnsupportedSpecFeature,
						valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(),
						MessageFormat.format(
								SchemaMessageBundle.UNSUPPORTED_SPEC_FEATURE,
								valueDesc.getValueOwnerDescription(),
								valueDesc.getDescription(),
								featureDesc))));
	}
}
