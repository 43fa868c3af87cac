/*
 * Holds one process-wide set of message counters for the Health Data Service, created lazily by
 * getInstance and bound to a counter manager by initialize. initialize must run before any started
 * or ended call, because until then every counter field is null. Each per-kind start call raises
 * the shared total, active and rate counters and its own active counter. The matching end call
 * lowers the shared active counter and its own active counter, so both return to their earlier
 * values once every message that started has ended.
 */
package com.elverel.model.healthdataservice;

import com.elverel.health.performancecounter.IPerformanceCounterManager;
import com.elverel.health.performancecounter.IncreasingPerformanceCounter;
import com.elverel.health.performancecounter.LongPerformanceCounter;
import com.elverel.health.performancecounter.RateOfEventsPerformanceCounter;

public final class HealthDataServicePerformanceCounters {

	private final String m_collectionName = "HealthDataService";

	private IPerformanceCounterManager m_performanceCounterManager;
	private IncreasingPerformanceCounter m_totalHealthDataMessages;
	private LongPerformanceCounter m_activeHealthDataMessages;
	private RateOfEventsPerformanceCounter m_rateOfHealthDataMessages;
	private LongPerformanceCounter m_activeJMXMessages;
	private LongPerformanceCounter m_activeHealthRunnerMessages;

	/**
	 * We use double checked locking for singleton object creation (lazy initialization) so we
	 * declare the instance volatile
	 */
	private static volatile HealthDataServicePerformanceCounters s_instance = null;

	/**
	 * We use a private object as a locker for the synchronized statement
	 */
	private static final Object LOCKER = new Object();

	/**
	 * The first null test keeps calls after creation free of locking. The second test, made while
	 * holding LOCKER, stops two racing first calls from each building an instance.
	 */
	public static HealthDataServicePerformanceCounters getInstance() {
		if (s_instance == null) {
			synchronized (LOCKER) {
				if (s_instance == null) {
					s_instance = new HealthDataServicePerformanceCounters();
				}
			}
		}
		return s_instance;
	}

	public void initialize(IPerformanceCounterManager performanceCounterManager) {
		m_performanceCounterManager = performanceCounterManager;

		m_totalHealthDataMessages = new IncreasingPerformanceCounter(
				"totalHealthDataMessages",
				"The total number of the processed Health Data messages in the Health Data Service");
		m_activeHealthDataMessages = new LongPerformanceCounter(
				"activeHealthDataMessages",
				"The number of the active Health Data messages in the Health Data Service");
		m_rateOfHealthDataMessages = new RateOfEventsPerformanceCounter(
				"rateOfHealthDataMessagesPerSecond",
				"The rate of the processed Health Data messages per second in the Health Data Service");
		m_activeJMXMessages = new LongPerformanceCounter("activeJMXMessages",
				"The number of the active JMX messages in the Health Data Service");
		m_activeHealthRunnerMessages = new LongPerformanceCounter(
				"activeHealthRunnerMessages",
				"The number of the active Health Runner messages in the Health Data Service");

		// The collection must exist before counters are registered into it, and monitoring starts
		// only after all five counters are registered.
		m_performanceCounterManager.createPerformanceCounterCollection(m_collectionName);
		m_performanceCounterManager.registerPerformanceCounter(m_totalHealthDataMessages,
				m_collectionName);
		m_performanceCounterManager.registerPerformanceCounter(
				m_activeHealthDataMessages, m_collectionName);
		m_performanceCounterManager.registerPerformanceCounter(m_rateOfHealthDataMessages,
				m_collectionName);
		m_performanceCounterManager.registerPerformanceCounter(m_activeJMXMessages,
				m_collectionName);
		m_performanceCounterManager.registerPerformanceCounter(
				m_activeHealthRunnerMessages, m_collectionName);

		m_performanceCounterManager.startMonitoring(m_collectionName);
	}

	public void jmxMessageProcessingStarted() {
		healthDataMessageProcessingStarted();
		m_activeJMXMessages.increment();
	}

	public void jmxMessageProcessingEnded() {
		healthDataMessageProcessingEnded();
		m_activeJMXMessages.decrement();
	}

	public void healthRunnerMessageProcessingStarted() {
		healthDataMessageProcessingStarted();
		m_activeHealthRunnerMessages.increment();
	}

	public void healthRunnerMessageProcessingEnded() {
		healthDataMessageProcessingEnded();
		m_activeHealthRunnerMessages.decrement();
	}

	/**
	 * Only the two start paths call this. Total and rate count each message once on entry, while
	 * the active count is lowered again by healthDataMessageProcessingEnded.
	 */
	private void healthDataMessageProcessingStarted() {
		m_totalHealthDataMessages.increment();
		m_activeHealthDataMessages.increment();
		m_rateOfHealthDataMessages.addEvent();
	}

	/**
	 * Lowers only the shared active count, which the per-kind end methods call. The shared count
	 * therefore stays equal to JMX active plus health runner active, as long as every start is
	 * paired with exactly one end.
	 */
	public void healthDataMessageProcessingEnded() {
		m_activeHealthDataMessages.decrement();
	}

	/**
	 * The constructor is private, so getInstance is the only way to obtain an instance.
	 */
	private HealthDataServicePerformanceCounters() {
	}
}
