package com.tibco.ep.dtm.configuration.hocon.util;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Localized messages of the util package, read from UtilMessageBundle.properties by the static
 * initializer at the end of this class.
 */
public class UtilMessageBundle extends MessageBundle {

	// localized messages used by BasicUtils

	public static String BASIC_UTILS_NULL_VALUE;

	// localized messages used by ConfigUtils

	public static String CONFIG_UTILS_CONTEXT_TEXT;
	public static String CONFIG_UTILS_NO_KEYS;
	public static String CONFIG_UTILS_EMPTY_KEY;
	public static String CONFIG_UTILS_INCLUDE_DESC;
	public static String CONFIG_UTILS_RESOURCE_INCLUDE_NOT_SUPPORTED;
	public static String CONFIG_UTILS_FILE_INCLUDE_NOT_SUPPORTED;
	public static String CONFIG_UTILS_URL_INCLUDE_NOT_SUPPORTED;
	public static String CONFIG_UTILS_INCLUDE_NOT_SUPPORTED;

	// localized messages used by DefaultEngineAffinityInfo

	public static String DEFAULT_ENGINE_AFFINITY_INFO_VALIDATION_ERRORS;
	public static String DEFAULT_ENGINE_AFFINITY_INFO_READ_ERROR;
	public static String DEFAULT_ENGINE_AFFINITY_INFO_WRITE_ERROR;

	// localized messages used by DOMUtils

	public static String DOM_UTILS_BUILDER_CREATE_ERROR;
	public static String DOM_UTILS_WRONG_CHILD_NODE_TYPE;

	// localized messages used by FileUtils

	public static String FILE_UTILS_INVALID_FOLDER;
	public static String FILE_UTILS_INVALID_FILE;

	// localized messages used by SubstitutingReader

	public static String SUBSTITUTING_READER_UNDEFINED_VARIABLE;

	static {
		// initialize resource bundle
		MessageBundle.initializeMessages(UtilMessageBundle.class);
	}
}
