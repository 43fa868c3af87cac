// Stand-in for the maker's health core library, which no registry serves.
package com.elverel.healthcore;

/**
 * The status of a health check. Its value counts a success as 1 and a failure as 0, so the sum
 * over several checks is the number that succeeded.
 */
public enum HealthStatus {
    SUCCESS(1),
    FAILURE(0);

    private final int m_value;

    HealthStatus(int value) {
        m_value = value;
    }

    public int toValue() {
        return m_value;
    }
}
