// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

/**
 * Handles the messages of a subscription, read as instances of its message class.
 */
public interface IHealthDataMessageSubscriptionHandler<T extends HealthDataMessage> {
    Class<T> getMessageClass();

    void processMessage(T message);
}
