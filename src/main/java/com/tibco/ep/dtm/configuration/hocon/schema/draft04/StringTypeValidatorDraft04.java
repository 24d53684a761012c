package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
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
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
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
 * An implementation of {@link TypeValidator} to perform extra validation for 
 * schema type "string", as defined in JSON Schema draft 4. This validator 
 * performs basic type validation, and then performs the string-specific 
 * validation keywords.
 */
public class StringTypeValidatorDraft04 extends TypeValidator {

    /**
     * The format name for the format <code>date-time</code>.
     */
    public static final String FORMAT_DATE_TIME = "date-time";

    /**
     * The format name for the format <code>email</code>.
     */
    public static final String FORMAT_EMAIL = "email";

    /**
     * The format name for the format <code>hostname</code>.
     */
    public static final String FORMAT_HOSTNAME = "hostname";

    /**
     * The format name for the format <code>ipv4</code>.
     */
    public static final String FORMAT_IPV4 = "ipv4";

    /**
     * The format name for the format <code>ipv6</code>.
     */
    public static final String FORMAT_IPV6 = "ipv6";

    /**
     * The format name for the format <code>uri</code>.
     */
    public static final String FORMAT_URI = "uri";

    /**
     * A custom format to restrict string entries to absolute file paths. The value 
     * must also be a valid file path.
     */
    protected static final String FORMAT_ABSOLUTE_FILE_PATH = "absoluteFilePath";

    /**
     * A custom format to restrict string entries to dates, of the form 'yyyy-MM-dd'.
     */
    protected static final String FORMAT_DATE = "date";

    /**
     * A custom format to restrict string entries to dates, of the form 'yyyy-MM-dd HH:mm:ss'.
     */
    protected static final String FORMAT_DATE_TIME_KCS = "date-time-kcs";

    /**
     *  A custom format to restrict string entries to file paths, do a check for a correct file path value.
     */
    protected static final String FORMAT_FILE_PATH = "filePath";

    /**
     *  A custom format to restrict string entries to embedded HOCON, which specifically form application configuration.
     */
    protected static final String FORMAT_EMBEDDED_CONFIGURATION = "embeddedConfiguration";

    /**
     *  A custom format to restrict string entries to embedded HOCON, which may be any valid HOCON.
     */
    protected static final String FORMAT_EMBEDDED_HOCON = "embeddedHOCON";

    /**
     *  A custom format to restrict string entries to infiniband addresses, of the form 'IPoSDP:host-name-or-ip-address'.
     */
    protected static final String FORMAT_INFINIBAND_ADDRESS = "infinibandAddress";

    /**
     *  A custom format to restrict string entries to Java class names.
     */
    protected static final String FORMAT_JAVA_CLASS = "javaClass";

    /**
     *  A custom format to restrict string entries to Java regular expressions.
     */
    protected static final String FORMAT_JAVA_REGEXP = "javaRegexp";

    /**
     *  A custom format to restrict string entries to times, of the form 'HH:mm:ss.SSSXXX'.
     */
    protected static final String FORMAT_TIME = "time";

    // Perform a basic check on the format of the path. Additionally, this pattern checks for the following:
    // [start] [/]
    // OR
    // [Windows drive letter]:[/ OR \]
    // OR
    // [Windows UNC share name]\[go until next single '\']
    private static final String ABSOLUTE_PATH_REGEXP = "^[/\\\\]|([A-Za-z]:(/|\\\\))|(\\\\\\\\[a-zA-Z@$0-9_.-]+\\\\)";
    /**
     * Examples that match at the start: "/opt", "\opt", "C:\", "C:/", "\\server\".
     */
    private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile(ABSOLUTE_PATH_REGEXP);

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_KCS_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String DATE_TIME_NOFRAC_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    // This is probably too liberal because it allows quoted local parts and domain literals.
    private static final String EMAIL_REGEXP =
        "^(?:[\\p{Alnum}!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\p{Alnum}!#$%&'*+/=?^_`{|}~-]+)*|\"(?:[\\x01-\\x08\\x0b\\x0c\\x0e-\\x1f\\x21\\x23-\\x5b\\x5d-\\x7f]|\\\\[\\x01-\\x09\\x0b\\x0c\\x0e-\\x7f])*\")@(?:(?:[\\p{Alnum}](?:[\\p{Alnum}-]*[\\p{Alnum}])?\\.)+[\\p{Alnum}](?:[\\p{Alnum}-]*[\\p{Alnum}])?|\\[(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?|[\\p{Alnum}-]*[\\p{Alnum}]:(?:[\\x01-\\x08\\x0b\\x0c\\x0e-\\x1f\\x21-\\x5a\\x53-\\x7f]|\\\\[\\x01-\\x09\\x0b\\x0c\\x0e-\\x7f])+)\\])$";
    private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEXP);

    private static final String HOST_LABEL_PART_REGEXP = "[\\p{Alnum}](?:[\\p{Alnum}-])*";
    private static final String HOST_NAME_PART_REGEXP = MessageFormat.format("{0}(?:\\.{0})*", HOST_LABEL_PART_REGEXP);
    private static final String HOST_NAME_REGEXP = MessageFormat.format("^{0}$", HOST_NAME_PART_REGEXP);
    /**
     * \p{Alnum} without UNICODE_CHARACTER_CLASS is ASCII-only, so labels with non-ASCII letters
     * are rejected.
     */
    private static final Pattern HOST_NAME_PATTERN = Pattern.compile(HOST_NAME_REGEXP);

    private static final String IPV4_PART_REGEXP = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";
    /**
     * MessageFormat parses only the pattern, so braces inside arguments such as \d{1,3} pass
     * through unchanged. Literal braces in the pattern itself must be quoted, as in
     * IPV6_IPV4_REGEXP_PART.
     */
    private static final String IPV4_REGEXP = MessageFormat.format("^{0}$", IPV4_PART_REGEXP);
    private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEXP);

    // Accepted IPv6 variants:
    // IPv4 mapped address: "::" followed by one hex "word", ':' and an IPv4 dotted quad.
    // Standard: 8 colon-delimited hex "words" of 1 to 4 digits.
    // Compressed: uses "::" to elide one or more "words".
    private static final String IPV6_IPV4_REGEXP_PART =
        MessageFormat.format("::[\\p'{'XDigit'}']'{'1,4'}':{0}", IPV4_PART_REGEXP);
    /**
     * Seven "word:" groups followed by a final word make the full eight.
     */
    private static final String IPV6_STD_REGEXP_PART = "(?:[\\p{XDigit}]{1,4}:){7}(?:[\\p{XDigit}]{1,4})";
    /**
     * Example: "fe80::1" splits into "fe80" before the "::" and "1" after it; "::" alone matches
     * with both sides empty.
     */
    private static final String IPV6_ZERO_REPLACE_REGEXP_PART =
        "^((?:[\\p{XDigit}]{1,4}(?::[\\p{XDigit}]{1,4})*)?)::((?:[\\p{XDigit}]{1,4}(?::[\\p{XDigit}]{1,4})*)?)$";

    /**
     * The ^ and $ bind only to the first and last alternatives, but matches() requires the whole
     * input to match, so every alternative is effectively anchored.
     */
    private static final String IPV6_REGEXP = MessageFormat.format("^(?:{0})|(?:{1})|(?:{2})$", IPV6_IPV4_REGEXP_PART,
        IPV6_STD_REGEXP_PART, IPV6_ZERO_REPLACE_REGEXP_PART);

    private static final Pattern IPV6_PATTERN = Pattern.compile(IPV6_REGEXP);

    private static final String TIME_FORMAT = "HH:mm:ss.SSSXXX";
    private static final String TIME_NOFRAC_FORMAT = "HH:mm:ssXXX";

    StringTypeValidatorDraft04() {
        this(new BaseTypeValidatorDraft04());
    }

    /**
     * Creates a new {@code StringTypeValidatorDraft04} decorating the specified 
     * {@code TypeValidator}.
     * @param baseTypeValidator base {@code TypeValidator} to be used for 
     * traditional class-based type validation.
     */
    protected StringTypeValidatorDraft04(BaseTypeValidatorDraft04 baseTypeValidator) {
        super(new TypeValidator[] { baseTypeValidator });
        // Java requires the super call first, so this null check can only come after it.
        BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#isValidInstance(com.typesafe.config.ConfigValue)
     */
    @Override
    public boolean isValidInstance(ConfigValue configValue) {
        BasicUtils.assertNotNull("configValue", configValue);
        ValidationProblemList problems = new ValidationProblemList();
        ValueDescriptorFactory.asString(null, configValue, true, problems);
        // Only errors make the value invalid; warnings are discarded with the temporary list.
        return problems.getErrorCount() == 0;
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator#validate(com.tibco.ep.dtm.configuration.hocon.schema.Schema, com.tibco.ep.dtm.configuration.hocon.schema.Validator, java.lang.String, com.typesafe.config.ConfigValue, com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList)
     */
    @Override
    public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
        ValidationProblemList problems) {

        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("problems", problems);

        getLogger().trace("validating \"{}\" at {} as string", valueOwnerDesc, configValue.origin().description());

        ValueDescriptor<String> valueDesc =
            ValueDescriptorFactory.asString(valueOwnerDesc, configValue, true, problems);
        // All four checks run and add their problems independently; one failing does not stop the
        // others.
        if (valueDesc != null) {
            // Validate the value.
            validateStringFormat(schema, validator, valueDesc, problems);
            validateStringMinLength(schema, valueDesc, problems);
            validateStringMaxLength(schema, valueDesc, problems);
            validateStringPattern(schema, valueDesc, problems);
        }

        // The decorated base validators always run, even when the value could not be read as a
        // string and the string checks were skipped.
        super.validate(schema, validator, valueOwnerDesc, configValue, problems);
    }

    private void validateStringMaxLength(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        ConfigValue cv;
        ValueDescriptor<Long> maxDesc;
        if (((cv = schema.asConfigObject().get("maxLength")) != null)
            && (maxDesc = ValueDescriptorFactory.asLong("maxLength", cv)) != null) {
            // length() counts UTF-16 code units, so a character outside the Basic Multilingual
            // Plane counts as 2. The check is skipped when the keyword is absent or cannot be read
            // as a long.
            if (valueDesc.getValue().length() > maxDesc.getValue()) {
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringTooLong,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringTooLong, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(),
                        MessageFormat
                            .format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_LONG,
                                valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), maxDesc.getValue()))));
            }
        }
    }

    private void validateStringMinLength(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        ConfigValue cv;
        ValueDescriptor<Long> minDesc;
        if (((cv = schema.asConfigObject().get("minLength")) != null)
            && (minDesc = ValueDescriptorFactory.asLong("minLength", cv)) != null) {
            if (valueDesc.getValue().length() < minDesc.getValue()) {
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringTooShort,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringTooShort, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(),
                        MessageFormat
                            .format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_TOO_SHORT,
                                valueDesc.getValueOwnerDescription(), valueDesc.getDescription(), minDesc.getValue()))));
            }
        }
    }

    /**
     * Applies the schema's format keywords. A value passes if any one format accepts it.
     */
    private void validateStringFormat(Schema schema, Validator validator, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        // Short-circuit.
        if (!validator.isEnableStringFormatValidation()) {
            // With format validation disabled, no format keyword adds any problem.
            return;
        }

        List<String> formatStrs = JSONSchemaSpecificationDraft04.INSTANCE.getSchemaStringFormats(schema.asConfigObject());
        // When no format is given there is nothing to check.
        if (formatStrs != null) {
            ValidationProblemList elementProblems = new ValidationProblemList();
            // Formats are alternatives: the loop stops at the first format that adds no new
            // errors. failed stays true only if every format added errors, and warnings stays true
            // only if every format that ran added warnings. An empty list leaves failed true, but
            // there is then nothing to add.
            boolean failed = true;
            boolean warnings = true;

            for (String formatStr : formatStrs) {
                int currentWarningCount = elementProblems.getWarningCount();
                int currentErrorCount = elementProblems.getErrorCount();
                processFormat(schema, validator, formatStr, valueDesc, elementProblems);
                // When every format that ran added warnings, the whole list is reported, including
                // errors from formats tried before the one that passed. For example, if "ipv4"
                // fails and a later format passes with a warning, the ipv4 error is reported as
                // well.
                if (elementProblems.getWarningCount() == currentWarningCount) {
                    warnings = false;
                }
                if (elementProblems.getErrorCount() == currentErrorCount) {
                    failed = false;
                    break;
                }
            }

            // A format passed and not every format gave warnings, so there is nothing to report.
            if (!failed && !warnings) {
                // Exit now. It all passed.
                return;
            }

            // There were errors or warnings, so report them.
            problems.addAll(elementProblems);
        }
    }

    /**
     * Format names not listed here add nothing, so validateStringFormat counts them as a pass. An
     * override that adds formats must report into the list it is given, because pass or fail is
     * judged by the change in its counts.
     */
    protected void processFormat(Schema schema, Validator validator, String formatStr,
        ValueDescriptor<String> valueDesc, ValidationProblemList problems) {

        if (formatStr.equals(FORMAT_DATE_TIME)) {
            validateStringDateTime(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_EMAIL)) {
            validateStringEmail(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_HOSTNAME)) {
            validateStringHostName(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_IPV4)) {
            validateStringIPv4(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_IPV6)) {
            validateStringIPv6(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_URI)) {
            validateStringURI(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_ABSOLUTE_FILE_PATH)) {
            validateStringAbsoluteFilePath(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_DATE)) {
            validateStringDate(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_DATE_TIME_KCS)) {
            validateStringDateTimeKCS(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_FILE_PATH)) {
            validateStringFilePath(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_EMBEDDED_CONFIGURATION)) {
            validateStringEmbeddedConfigHOCON(schema, validator, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_EMBEDDED_HOCON)) {
            validateStringEmbeddedGenericHOCON(schema, validator, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_INFINIBAND_ADDRESS)) {
            validateStringInfinibandAddress(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_JAVA_CLASS)) {
            validateStringJavaClass(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_JAVA_REGEXP)) {
            validateStringJavaRegexp(schema, valueDesc, problems);
        } else if (formatStr.equals(FORMAT_TIME)) {
            validateStringTime(schema, valueDesc, problems);
        }
    }

    private void validateStringDateTime(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        String dateTimeStr = valueDesc.getValue();

        // Accept the value with or without fractional seconds; the whole string must be consumed.
        ParsePosition p1 = new ParsePosition(0);
        // The second attempt needs its own ParsePosition because the first attempt has already
        // moved p1.
        ParsePosition p2 = new ParsePosition(0);
        // A fresh SimpleDateFormat is made on every call because it keeps mutable parse state.
        // It is not lenient, so a field out of range, such as month 13, fails the parse.
        // parse returns at the first character it cannot use without failing, so the end index
        // must equal the length. Examples: "2020-01-02T03:04:05.678+01:00" and
        // "2020-01-02T03:04:05Z".
        boolean valid = strictDateFormat(DATE_TIME_FORMAT).parse(dateTimeStr, p1) != null
            && p1.getIndex() == dateTimeStr.length();
        if (!valid) {
            valid = strictDateFormat(DATE_TIME_NOFRAC_FORMAT).parse(dateTimeStr, p2) != null
                && p2.getIndex() == dateTimeStr.length();
        }
        if (!valid) {
            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidDateTime,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringInvalidDateTime,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE_TIME,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringEmail(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
        if (!EMAIL_PATTERN.matcher(valueDesc.getValue()).matches()) {
            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidEmail,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringInvalidEmail,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_EMAIL,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    protected void validateStringHostName(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        // Restrictive interpretation of RFC1123:
        // Must start with alphanumeric and can have any alphanumeric or '-'
        // in the rest of each label.
        // IPv4 addresses also match the host name pattern, so they are
        // rejected explicitly.
        if (HOST_NAME_PATTERN.matcher(valueDesc.getValue()).matches() && !IPV4_PATTERN.matcher(valueDesc.getValue())
            .matches()) {
            return;
        }

        problems
            .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidHostName, valueDesc.getOrigin(),
                JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidHostName, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOST_NAME,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
    }

    private void validateStringIPv4(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {

        // The pattern checks the dotted-quad shape; the octet values are checked below.
        Matcher m = IPV4_PATTERN.matcher(valueDesc.getValue());
        if (!m.matches()) {
            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidIPV4,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringInvalidIPV4,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
            return;
        }

        // Pattern only lets in digits, so Integer.parseInt should always work.
        for (int i = 1; i <= 4; i++) {
            if (Integer.parseInt(m.group(i)) > 255) {
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidIPV4,
                    valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                        schema.asConfigObject(), ProblemType.StringInvalidIPV4,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV4,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
                return;
            }
        }
    }

    private void validateStringIPv6(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {

        if (IPV6_PATTERN.matcher(valueDesc.getValue()).matches()) {
            return;
        }

        problems
            .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidIPV6, valueDesc.getOrigin(),
                JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidIPV6, valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_IPV6,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
    }

    private void validateStringURI(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
        try {
            new URI(valueDesc.getValue());
        } catch (URISyntaxException e) {
            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidURI, valueDesc.getOrigin(),
                    JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                        ProblemType.StringInvalidURI, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringAbsoluteFilePath(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        // Only problems added by the file path check should stop this method. Comparing sizes
        // ignores entries already in the list from earlier formats.
        int nProblems = problems.size();
        // Must be valid file path according to FORMAT_FILE_PATH
        validateStringFilePath(schema, valueDesc, problems);
        if (problems.size() > nProblems) {
            // There were problems while validating file path
            return;
        }

        // Must start with / or \, a Windows drive letter or a Windows UNC share name.
        Matcher m = ABSOLUTE_PATH_PATTERN.matcher(valueDesc.getValue());
        // Only the first alternative of ABSOLUTE_PATH_PATTERN is anchored, so find() could match a
        // drive letter or share name later in the string. For example, "x C:/" matches at index 2.
        // Requiring start 0 makes every alternative count only at the beginning.
        if (!m.find() || m.start() != 0) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidAbsoluteFilePath,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidAbsoluteFilePath, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(
                        SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_FILE_PATH,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    /**
     * Creates a date format that rejects out-of-range fields rather than rolling them over.
     */
    private static SimpleDateFormat strictDateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }

    private void validateStringDate(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {

        String dateStr = valueDesc.getValue();

        ParsePosition p1 = new ParsePosition(0);
        // The whole string must be consumed, so "2020-01-02x" fails because parsing stops at index
        // 10.
        if (strictDateFormat(DATE_FORMAT).parse(dateStr, p1) == null || p1.getIndex() != dateStr.length()) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidDate,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidDate, valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DATE,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringDateTimeKCS(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        String dateTimeStr = valueDesc.getValue();

        ParsePosition p1 = new ParsePosition(0);
        // Example of an accepted value: "2020-01-02 03:04:05".
        if (strictDateFormat(DATE_TIME_KCS_FORMAT).parse(dateTimeStr, p1) == null
            || p1.getIndex() != dateTimeStr.length()) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidKCSDate,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidKCSDate, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_KCS_DATE,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringEmbeddedConfigHOCON(Schema schema, Validator validator,
        ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
        validateStringHOCON(schema, validator, valueDesc, problems, true);
    }

    private void validateStringEmbeddedGenericHOCON(Schema schema, Validator validator,
        ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
        validateStringHOCON(schema, validator, valueDesc, problems, false);
    }

    /**
     * Parses the string as HOCON and reports problems at lines of the enclosing file.
     * validateEnvelope also checks the parsed result against the envelope schema.
     */
    private void validateStringHOCON(Schema schema, Validator validator, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems, boolean validateEnvelope) {

        // Attempt to find the line number of the start of the string.
        // If this comes from a multi-line string, the origin's line number
        // refers to the end of that string, so we must compensate for that now.

        int baseLineNumber = fixHOCONMultiLineStringLineNumber(valueDesc);

        Config c;
        try (StringReader r = new StringReader(valueDesc.getValue())) {
            c = ConfigUtils.parseReader(r);
        } catch (ConfigException e) {

            // Now turn any error line numbers into a real line number.
            // -1 actually means line 0.
            int errorLineNumber = e.origin().lineNumber();
            int actualLineNumber = baseLineNumber + (errorLineNumber == -1 ? 0 : errorLineNumber) - 1;
            ValidatorOrigin newOrigin =
                new ValidatorOrigin(valueDesc.getOrigin().getLocation(), actualLineNumber);

            // The exception message starts with a description of the origin,
            // which we do not report for simplicity, so trim it off the start
            // of the message.

            String s = e.origin().description();
            String msg = e.getMessage();
            if (msg.startsWith(s)) {
                // The +2 skips the two separator characters after the origin description. This
                // only happens when the message really starts with that description; otherwise the
                // message is kept whole.
                msg = msg.substring(s.length() + 2);
            }

            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidHOCON, newOrigin,
                    JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                        ProblemType.StringInvalidHOCON, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_HOCON,
                            valueDesc.getValueOwnerDescription(), msg))));
            return;
        }

        // For embeddedHOCON, parsing successfully is the whole check.
        if (!validateEnvelope) {
            return;
        }

        // The embedded text is checked against the envelope schema by a separate Validator that
        // shares this validator's schema loader.
        Validator v = new Validator(validator.getSchemaLoader());
        for (ValidationProblem p : v.validate(c, SchemaReference.ENVELOPE_SCHEMA_REFERENCE)) {
            int errorLineNumber = p.getOrigin().getLineNumber();
            int actualLineNumber = baseLineNumber + (errorLineNumber == -1 ? 0 : errorLineNumber) - 1;
            ValidatorOrigin newOrigin =
                new ValidatorOrigin(valueDesc.getOrigin().getLocation(), actualLineNumber);
            // Severity, type and description are kept; only the origin is moved to the location of
            // the enclosing string.
            problems.add(new ValidationProblem(p.getSeverityLevel(), p.getType(), newOrigin, p.getDescription()));
        }
    }

    /**
     * Returns the line where a string value starts, given an origin that points at its last line.
     */
    private int fixHOCONMultiLineStringLineNumber(ValueDescriptor<String> valueDesc) {
        int n = valueDesc.getOrigin().getLineNumber();

        int i = 0;
        while ((i = valueDesc.getValue().indexOf("\n", i) + 1) != 0) {
            n--;
        }
        return n;
    }


    private void validateStringFilePath(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        try {
            // Which strings are rejected depends on the default file system of the platform the
            // validator runs on, so the same value can pass on one OS and fail on another.
            Paths.get(valueDesc.getValue());
        } catch (InvalidPathException e) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidFilePath,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidFilePath, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_FILE_PATH,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    // Check that the string follows the pattern "IPoSDP:[hostnameish]".
    // The part after the prefix only has to match the host name pattern,
    // so IP addresses are allowed here.
    private static final int IB_PREFIX_LEN = "IPoSDP:".length();

    private void validateStringInfinibandAddress(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        String v = valueDesc.getValue();
        if (!(v.startsWith("IPoSDP:") && HOST_NAME_PATTERN.matcher(v.substring(IB_PREFIX_LEN)).matches())) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidInfinibandAddress,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidInfinibandAddress, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_INFINIBAND,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringJavaClass(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {

        String[] parts = valueDesc.getValue().split("\\.");
        boolean fail = false;
        outer: for (String part : parts) {
            int len = part.length();
            if (len == 0) {
                fail = true;
                break;
            }
            if (!Character.isJavaIdentifierStart(part.charAt(0))) {
                fail = true;
                break;
            }
            for (int i = 1; i < len; i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    fail = true;
                    // A plain break would only leave the inner loop, so the outer label is needed
                    // to stop at the first bad character.
                    break outer;
                }
            }
        }
        // String.split drops trailing empty strings, so input made only of dots, such as ".",
        // gives an empty array; this check rejects it. An empty value gives one empty part, which
        // fails the length check above.
        if (parts.length == 0 || fail) {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidJavaClass,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidJavaClass, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_JAVA_CLASS,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    protected void validateStringJavaRegexp(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        try {
            // Interestingly, despite returning a Pattern, we don't actually care what it is.
            Pattern.compile(valueDesc.getValue());
        } catch (Exception e) {
            // Be broad - we don't mind what the exception is.
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidRegexp,
                valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                    ProblemType.StringInvalidRegexp, valueDesc.getValueOwnerDescription(),
                    valueDesc.getDescription(),
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP,
                        valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringTime(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {

        String timeStr = valueDesc.getValue();

        ParsePosition p1 = new ParsePosition(0);
        ParsePosition p2 = new ParsePosition(0);
        // Same two-step parse as date-time: "03:04:05.678Z" or "03:04:05+01:00" are accepted.
        boolean valid = strictDateFormat(TIME_FORMAT).parse(timeStr, p1) != null
            && p1.getIndex() == timeStr.length();
        if (!valid) {
            valid = strictDateFormat(TIME_NOFRAC_FORMAT).parse(timeStr, p2) != null
                && p2.getIndex() == timeStr.length();
        }
        if (!valid) {
            problems
                .add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidTime, valueDesc.getOrigin(),
                    JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
                        ProblemType.StringInvalidTime, valueDesc.getValueOwnerDescription(),
                        valueDesc.getDescription(),
                        MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_TIME,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription()))));
        }
    }

    private void validateStringPattern(Schema schema, ValueDescriptor<String> valueDesc,
        ValidationProblemList problems) {
        ConfigValue cv;
        ValueDescriptor<String> patternDesc;
        if (((cv = schema.asConfigObject().get("pattern")) != null)
            && (patternDesc =
                ValueDescriptorFactory.asString("pattern", cv, true)) != null) {
            try {
                // A pattern keyword that does not compile is a fault in the schema, not in the
                // value. It throws InternalErrorException and does not add a problem, so the rest
                // of the validation stops.
                Pattern p = Pattern.compile(patternDesc.getValue());
                Matcher m = p.matcher(valueDesc.getValue());
                // find() leaves the pattern unanchored, so "b" accepts "abc". A schema that needs
                // a whole-string match must include ^ and $ itself.
                if (!m.find()) {
                    problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.StringInvalidRegexpMatch,
                        valueDesc.getOrigin(), JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(
                            schema.asConfigObject(), ProblemType.StringInvalidRegexpMatch,
                            valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                            MessageFormat.format(
                                SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_REGEXP_MATCH,
                                valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
                                patternDesc.getValue()))));
                }
            } catch (Exception e) {
                // Not a problem to do with the value, this is a schema validation problem
                // This is probably a development time problem, so fail hard.
                throw new InternalErrorException(
                    MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_PATTERN_PROPERTY_REGEXP,
                        patternDesc.getOrigin()),
                    e);
            }
        }
    }

}
