// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import java.util.Set;

/**
 * Sends health data messages on.
 */
public interface IHealthDataSender {
    void send(HealthDataMessage message);

    void send(Set<JMXSampleMessage> messages);

    void shutdown();
}
