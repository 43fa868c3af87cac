package com.elverel.model.healthdataservice;

import com.elverel.health.performancecounter.IPerformanceCounterManager;
import com.elverel.health.performancecounter.jmx.JMXMonitoringManager;
import com.elverel.healthdata.HealthDataMessageQueueReceiver;
import com.elverel.healthdata.HealthDataMessageQueueSender;
import com.elverel.healthdata.IHealthDataReceiver;
import com.elverel.healthdata.IHealthDataSender;
import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.serviceinfrastructure.IHealthStatusService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service which subscribes to the JMX and health runners data messages queues and processes the
 * received data messages.
 * 
 */
@Component
public final class HealthDataService implements IHealthStatusService {

	/**
	 * Name used for the subscription the health data service has to the JMX messages queue
	 */
	private static final String JMX_DATA_SUBSCRIPTION_NAME = "JMXDataSubscription";

	/**
	 * Name used for the subscription the health data service has to the health runners messages
	 * queue
	 */
	private static final String HEALTH_RUNNERS_DATA_SUBSCRIPTION_NAME = "HealthRunnersDataSubscription";

	/**
	 * The configuration provider for the service.
	 */
	private final IConfigurationProvider<HealthDataServiceConfiguration> m_configurationProvider;

	/**
	 * Receiver for the JMX messages
	 */
	private IHealthDataReceiver m_jmxDataMessageQueueReceiver;

	/**
	 * Receiver for the health runner messages
	 */
	private IHealthDataReceiver m_healthRunnersDataMessageQueueReceiver;

	/**
	 * Sender used to forward the health messages to the downstream processors
	 */
	private IHealthDataSender m_healthDataSender;

	/**
	 * Creates a new instance
	 * 
	 * @param jmxMonitoringManager
	 *            The monitoring manager
	 * @param configurationProvider
	 *            The configuration provider for the service.
	 */
	@Autowired
	public HealthDataService(
			JMXMonitoringManager jmxMonitoringManager,
			IConfigurationProvider<HealthDataServiceConfiguration> configurationProvider) {
		// The configuration is read only when a receiver is started, not here.
		m_configurationProvider = configurationProvider;

		IPerformanceCounterManager performanceCounterManager = jmxMonitoringManager
				.getPerformanceCounterManager();
		// The counters are a process-wide singleton, so they must be initialized before any
		// subscription handler can report to them.
		HealthDataServicePerformanceCounters.getInstance().initialize(
				performanceCounterManager);
	}

	/**
	 * The sender is created first, because each receiver's handler is handed the sender when it
	 * starts. Both receivers start once construction completes; startup fails if either start
	 * throws.
	 */
	@PostConstruct
	void initialize() {
		m_healthDataSender = HealthDataMessageQueueSender.newInstance(m_configurationProvider
				.getConfiguration().getDownstreamMessageQueueConfiguration());

		// Health Data Services starts automatically processing any JMX and health runners data
		// messages received
		startProcessingJMXData();
		startProcessingHealthRunnersData();
	}

	@PreDestroy
	protected void shutDown() {
		stopProcessingJMXData();
		stopProcessingHealthRunnersData();
		m_healthDataSender.shutdown();
	}

	/**
	 * Synchronized with the stop and status methods, so a non-null receiver field always means
	 * that subscription is running.
	 */
	public synchronized void startProcessingJMXData() {
		// Starting twice is an error rather than a no-op, unlike stopping when already stopped.
		if (isProcessingJMXData()) {
			throw new HealthDataServiceException("The JMX data is already being processed.");
		}

		// The handler captures the current sender reference at this point.
		m_jmxDataMessageQueueReceiver = HealthDataMessageQueueReceiver.newInstance(
				m_configurationProvider.getConfiguration()
						.getJmxMessageQueueConfiguration(), JMX_DATA_SUBSCRIPTION_NAME,
				new JMXDataSubscriptionHandler(m_healthDataSender));
	}

	public synchronized void stopProcessingJMXData() {
		// Stopping when not running is a no-op, so shutdown may be called safely after a partial
		// start.
		if (!isProcessingJMXData()) {
			return;
		}

		m_jmxDataMessageQueueReceiver.shutdown();
		// Clearing the field marks the subscription as stopped and allows a later restart.
		m_jmxDataMessageQueueReceiver = null;
	}

	public synchronized void startProcessingHealthRunnersData() {

		if (isProcessingHealthRunnersData()) {
			throw new HealthDataServiceException(
					"The health runners data is already being processed.");
		}

		m_healthRunnersDataMessageQueueReceiver = HealthDataMessageQueueReceiver.newInstance(
				m_configurationProvider.getConfiguration()
						.getHealthRunnerMessageQueueConfiguration(),
				HEALTH_RUNNERS_DATA_SUBSCRIPTION_NAME,
				new HealthRunnersDataSubscriptionHandler(m_healthDataSender));
	}

	public synchronized void stopProcessingHealthRunnersData() {
		if (!isProcessingHealthRunnersData()) {
			return;
		}

		m_healthRunnersDataMessageQueueReceiver.shutdown();
		m_healthRunnersDataMessageQueueReceiver = null;
	}

	/**
	 * Whether the Health Data Service is enabled for processing JMX data messages received
	 * 
	 * @return true if it is enabled for processing JMX data messages received, false otherwise
	 */
	public synchronized boolean isProcessingJMXData() {
		return m_jmxDataMessageQueueReceiver != null;
	}

	/**
	 * Whether the Health Data Service is enabled for processing health runners data messages
	 * received
	 * 
	 * @return true if it is enabled for processing health runners data messages received, false
	 *         otherwise
	 */
	public synchronized boolean isProcessingHealthRunnersData() {
		return m_healthRunnersDataMessageQueueReceiver != null;
	}

	@Override
	public boolean isHealthy() {
		// Always reports healthy, whatever the receivers' state.
		return true;
	}
}
