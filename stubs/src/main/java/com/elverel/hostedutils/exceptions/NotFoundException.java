// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.exceptions;

/**
 * Thrown when a resource is not found.
 */
public final class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
