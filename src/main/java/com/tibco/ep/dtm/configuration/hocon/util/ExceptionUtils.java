package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.ConfigException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This deprecated class provides utilities for formatting exceptions so that they can be logged
 * within a common format.
 *
 * @deprecated This class will not be provided in future releases.
 */
@Deprecated
public class ExceptionUtils {

    /**
     * This is the platform line separator, so output matches the host's line endings.
     */
    private static final String SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Append the various exception error messages and also the stack trace stack frames to the string builder. 
     * @param e The exception to be outputed.
     * @param sb The output to append the stack trace stack frames and other informations to it
     * @return The output to append to.
     */
    public static StringBuilder outputException(Throwable e, StringBuilder sb) {
        BasicUtils.assertNotNull("exception", e);
        BasicUtils.assertNotNull("sb", sb);
        return outputException(e, "", false, sb);
    }

    private static StringBuilder outputException(Throwable e, String indentLevel, boolean isCause, StringBuilder sb) {

        // For a ConfigException only the message is used. Other throwables use toString, which
        // puts the class name in front.
        String msg = (e instanceof ConfigException) ? e.getMessage() : e.toString();
        boolean localIsCause;
        String localIndentLevel;
        // A throwable with an empty message writes nothing. Its cause is then written at the same
        // indent, without the "Caused by:" label.
        if (!BasicUtils.isEmpty(msg)) {
            if (isCause) {
                sb.append(SEPARATOR);
                sb.append(indentLevel);
                sb.append("Caused by: "); //$NON-NLS-1$
                if (isInternalError(e)) {
                    appendInternalErrorInformation(e, indentLevel + "  ", sb, msg);
                } else {
                    sb.append(msg);
                }
            } else {
                sb.append(indentLevel);
                if (isInternalError(e)) {
                    appendInternalErrorInformation(e, indentLevel + "  ", sb, msg);
                } else {
                    sb.append(msg);
                }
            }
            localIsCause = true;
            localIndentLevel = indentLevel + "  ";
        } else {
            localIsCause = false;
            localIndentLevel = indentLevel;
        }

        Throwable cause = e.getCause();
        if (cause != null && cause != e) {
            // Skip any exception that specifies itself as its own cause.
            outputException(cause, localIndentLevel, localIsCause, sb);
        }
        return sb;
    }

    /**
     * Error and RuntimeException get a stack trace. ConfigException is excluded even though it is
     * a RuntimeException.
     */
    private static boolean isInternalError(Throwable t) {

        // An internal error is an Error or RuntimeException, but not a ConfigException, which are
        // more likely to be end user errors.
        return ((t instanceof Error || t instanceof RuntimeException) && !(t instanceof ConfigException));
    }
    private static void appendInternalErrorInformation(Throwable t, String indentLevel, StringBuilder sb,
                    String msg) {

        // An InternalErrorException message already begins with "internal error: " from its
        // constructor, so the prefix is not repeated.
        if (!(t instanceof InternalErrorException)) {
            sb.append("internal error: "); //$NON-NLS-1$
        }

        sb.append(msg);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        sb.append(SEPARATOR);
        sb.append(indentLevel);
        // Stack frame lines begin with a tab and "at". They are re-indented under the current
        // level, e.g. indent "  " gives "    at".
        String stackTrace = sw.toString().replaceAll("\tat", indentLevel + "  at");
        sb.append(stackTrace);
    }

}
