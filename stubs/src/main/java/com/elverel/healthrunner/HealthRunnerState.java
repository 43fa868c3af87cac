// Stand-in for the maker's health runner library, which no registry serves.
package com.elverel.healthrunner;

/**
 * The state a health runner reports.
 */
public enum HealthRunnerState {
    RUNNING,
    SHUTDOWN,
    UNKNOWN
}
