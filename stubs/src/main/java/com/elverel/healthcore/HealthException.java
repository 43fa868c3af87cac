// Stand-in for the maker's health core library, which no registry serves.
package com.elverel.healthcore;

/**
 * The base of the exceptions that the health services throw.
 */
public class HealthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HealthException() {
    }

    public HealthException(String message) {
        super(message);
    }

    public HealthException(Throwable cause) {
        super(cause);
    }

    public HealthException(String message, Throwable cause) {
        super(message, cause);
    }
}
