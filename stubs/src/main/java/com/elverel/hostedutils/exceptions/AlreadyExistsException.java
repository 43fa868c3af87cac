// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.exceptions;

/**
 * Thrown when a resource already exists.
 */
public final class AlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlreadyExistsException(String message) {
        super(message);
    }
}
