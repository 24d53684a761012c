package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * Thrown when a file, folder or configuration fails validation.
 */
public class ValidationException extends Exception {

    /**
     * A fixed serial id keeps serialized forms compatible across builds of this class.
     */
    private static final long serialVersionUID = 2981527466105473512L;

    /**
     * Creates a new exception with the specified message.
     *
     * @param message The error message.
     */
    public ValidationException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and the specified cause.
     *
     * @param message The error message.
     * @param cause The exception that this one is wrapping.
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
