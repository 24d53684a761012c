/*
 * Stand-in: a small working replacement for the logging library's LoggingHelpers, which this
 * project uses but does not contain. Only the members that the project calls are here.
 */
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;

/**
 * Logging helpers.
 */
public class LoggingHelpers {

	/**
	 * Logs a throwable, with its stack trace, at debug level.
	 *
	 * @param logger The logger to write to.
	 * @param t The throwable to log.
	 */
	public static void debug(Logger logger, Throwable t) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.valueOf(t.getMessage()), t);
		}
	}
}
