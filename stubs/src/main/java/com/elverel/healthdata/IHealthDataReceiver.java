// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

/**
 * Receives health data messages for a subscription until it is shut down.
 */
public interface IHealthDataReceiver {
    void shutdown();
}
