// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter;

/**
 * Keeps collections of performance counters and publishes a collection once it is monitored.
 */
public interface IPerformanceCounterManager {
    void createPerformanceCounterCollection(String collectionName);

    void registerPerformanceCounter(PerformanceCounter counter, String collectionName);

    void startMonitoring(String collectionName);
}
