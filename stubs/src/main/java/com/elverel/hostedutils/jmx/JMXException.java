// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.jmx;

import com.elverel.healthcore.HealthException;

/**
 * Thrown when a JMX operation fails.
 */
public final class JMXException extends HealthException {

    private static final long serialVersionUID = 1L;

    public JMXException(String message, Throwable cause) {
        super(message, cause);
    }
}
