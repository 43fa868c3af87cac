// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

/**
 * Thrown when health data can not be handled.
 */
public class HealthDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HealthDataException(String message) {
        super(message);
    }
}
