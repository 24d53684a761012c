package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * InternalErrorException represents a problem that is the result of an internal error in the
 * program's logic. In general this should never happen and should be used to catch problems that
 * should never occur during program development.
 *
 * @deprecated This class will not be provided in future releases.
 */
@Deprecated
public class InternalErrorException extends RuntimeException {

    /**
     * A fixed serial id keeps serialized forms compatible across builds of this class.
     */
    private static final long serialVersionUID = 5766626128488445239L;

    /**
     * InternalErrorException constructor.
     * Creates a new exception with the specified message.
     *
     * @param message The error message.
     */
    public InternalErrorException(String message) {
        // Creates the exception with no cause.
        this(message, null);
    }


    /**
     * InternalErrorException constructor.
     * Creates an exception with a message and the specified cause.
     *
     * @param message The error message.
     * @param cause The exception that this one is wrapping.
     */
    public InternalErrorException(String message, Throwable cause) {
        // Every message gets the "internal error: " prefix. ExceptionUtils relies on this to avoid
        // adding it twice.
        super("internal error: " + message, cause);

    }


}
