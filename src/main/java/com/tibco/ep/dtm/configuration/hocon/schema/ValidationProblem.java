package com.tibco.ep.dtm.configuration.hocon.schema;

import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.assertNotNull;

/**
 * A problem generated during schema validation of a configuration
 */
public class ValidationProblem {
	
	
	/** Severity level of the problem */
	public enum SeverityLevel {
		
		/** An error in the value being validated */
		Error,
		
		/** A warning related to the value being validated */
		Warning
	}
	
	/** Type of the validation problem */
	public enum ProblemType {
		
		/** Invalid anyOf operator at a specific path */
		AnyOfOperatorInvalid,
		
		/** Array must contain at least one valid element, but
		 *  does not */
		ArrayContainsInvalid,
		
		/** Array must contain unique elements, but
		 *  does not */
		ArrayElementsNotUnique,
		
		/** Array has too many elements based on position
		 *  in the schema, where no additional items beyond
		 *  a particular array size are permitted */
		ArrayNoAdditionalItemSchema,
		
		/** Array has too many elements */
		ArrayTooBig,
		
		/** Array has too few elements */
		ArrayTooSmall,
		
		/** Deprecated property used */
		DeprecatedProperty,
		
		/** Value is not one of a selected set of enumerated values */
		EnumInvalid,
		
		/** Configuration value has a HOCON syntax error */
		HOCONSyntaxError,
		
		/** Integer value not power of two */
		IntegerNotPowerOfTwo,
		
		/** An invalid or unknown integer unit */
		IntegerUnitSuffixInvalid,
		
		/** I/O Exception during schema loading */
		IOError,
		
		/** Invalid not operator at a specific path */
		NotOperatorInvalid,
		
		/** Number is not multiple of another number */
		NumberNotMultiple,
		
		/** Number is too big */
		NumberTooBig,
		
		/** Number is too small */
		NumberTooSmall,
		
		/** Object does not match one of the keys 
		 *  in the relevant dependencies or
		 *  dependentSchemas object */
		ObjectConditionalValidationFailure,
		
		/** Value is an invalid object field */
		ObjectInvalidProperty,
		
		/** Object does not contain a key that is
		 *  required if another key is present */
		ObjectMissingRequiredDependentProperty,
		
		/** Object does not contain a key that is
		 *  required by a schema */
		ObjectMissingRequiredProperty,
		
		/** Object has too few properties */
		ObjectTooFewProperties,
		
		/** Object has too many properties */
		ObjectTooManyProperties,
		
		/** Invalid oneOf operator at a specific path */
		OneOfOperatorInvalid,
		
		/** Schema is invalid */
		SchemaInvalid,
		
		/** Schema could not be found at location
		 *  specified */
		SchemaNotFound,
		
		/** An invalid schema reference was encountered */
		SchemaReferenceInvalid,
		
		/** String must not be empty but is empty */
		StringEmpty,
		
		/** Invalid string absolute file path */
		StringInvalidAbsoluteFilePath,
		
		/** Invalid string for parsing as an ISO 8601 date */
		StringInvalidDate,
		
		/** Invalid string for parsing as an ISO 8601 date/time */
		StringInvalidDateTime,
		
		/** Invalid string for parsing as an ISO 8601 duration */
		StringInvalidDuration,
		
		/** Invalid string for parsing as an email address */
		StringInvalidEmail,

		/** Invalid string file path */
		StringInvalidFilePath,
		
		/** Invalid string for parsing as HOCON */
		StringInvalidHOCON,
		
		/** Invalid string for parsing as a host name */
		StringInvalidHostName,
		
		/** Invalid string for parsing as an IPv4 address */
		StringInvalidIPV4,
		
		/** Invalid string for parsing as an IPv6 address */
		StringInvalidIPV6,
		
		/** Invalid string for parsing as Infiniband address */
		StringInvalidInfinibandAddress,
		
		/** Invalid string for parsing as Java class */
		StringInvalidJavaClass,

		/** Invalid string for parsing as a JSON document pointer */
		StringInvalidJSONPointer,

		/** Invalid string for parsing as a KCS date */
		StringInvalidKCSDate,
		
		/** Invalid string for parsing as a regular expression */
		StringInvalidRegexp,
		
		/** Invalid string for parsing as a relative JSON document pointer */
		StringInvalidRelativeJSONPointer,
		
		/** A value does not match the pattern specified in the schema */
		StringInvalidRegexpMatch,
		
		/** Invalid string for parsing as an ISO 8601 time */
		StringInvalidTime,
		
		/** Invalid string for parsing as an RFC-3986 URI */
		StringInvalidURI,
		
		/** Invalid string for parsing as an RFC-6570 URI template */
		StringInvalidURITemplate,
		
		/** Invalid string for parsing as an RFC-4122 UUID */
		StringInvalidUUID,
		
		/** String is too long */
		StringTooLong,
		
		/** String is too short */
		StringTooShort,
		
		/** The schema uses a feature that is not supported
		 *  by DTM */
		UnsupportedSpecFeature,
		
		/** Value is of the wrong type */
		ValueWrongType,
	}
	
	/**
	 * All four fields are required and fixed at construction, so a problem never changes once
	 * created.
	 */
	private final SeverityLevel severityLevel;
	private final ProblemType type;
	/**
	 * The origin records where the problem arose, and toString relies on it to place the
	 * description.
	 */
	private final ValidatorOrigin origin;
	private final String description;
	
	/**
	 * @param severityLevel the severity level of the problem
	 * @param type the problem type
	 * @param origin where the problem originated
	 * @param description a description of the problem
	 */
	public ValidationProblem(
			SeverityLevel severityLevel,
			ProblemType type,
			ValidatorOrigin origin,
			String description) {
		
		// Rejects null for every argument, so the getters never return null and toString can use
		// each field without checks.
		assertNotNull("severityLevel", severityLevel); //$NON-NLS-1$
		assertNotNull("type", type); //$NON-NLS-1$
		assertNotNull("origin", origin); //$NON-NLS-1$
		// An empty description is accepted. Only null is rejected.
		assertNotNull("description", description); //$NON-NLS-1$
		
		this.severityLevel = severityLevel;
		this.type = type;
		this.origin = origin;
		this.description = description;
	}
	
	/**
	 * @return the severityLevel
	 */
	public SeverityLevel getSeverityLevel() { return severityLevel; }
	
	/**
	 * @return the type
	 */
	public ProblemType getType() { return type; }
	
	/**
	 * @return the origin
	 */
	public ValidatorOrigin getOrigin() { return origin; }
	
	/**
	 * @return the description
	 */
	public String getDescription() { return description; }
	
	/**
	 * @inheritDoc
	 */
	@SuppressWarnings("nls")
	@Override
	public String toString() {
		
		// The text has the form "<severity> <origin with preamble>: <description>". The severity
		// prints as the enum constant name, so a warning starts with "Warning " and an error with
		// "Error ".
		StringBuilder sb = new StringBuilder();
		sb.append(severityLevel);
		sb.append(' ');
		// Origin formatting is left to ValidatorOrigin.toStringWithPreamble, so any change to
		// location text belongs there.
		sb.append(origin.toStringWithPreamble());
		sb.append(": ");
		sb.append(description);
		return sb.toString();		
	}
}
