package com.elverel.model.healthdataservice;

import com.google.common.base.Preconditions;
import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.elverel.serviceinfrastructure.ServiceConfiguration;

/**
 * The configuration for the Health Data Service
 * 
 */
public final class HealthDataServiceConfiguration extends ServiceConfiguration {

	/**
	 * The JMX message queue
	 */
	private MessageQueueConfiguration m_jmxMessageQueueConfiguration;

	/**
	 * The health runner message queue
	 */
	private MessageQueueConfiguration m_healthRunnerMessageQueueConfiguration;

	/**
	 * The downstream message queue
	 */
	private MessageQueueConfiguration m_downstreamMessageQueueConfiguration;

	/**
	 * Sets the JMX message queue configuration
	 * 
	 * @param jmxMessageQueueConfiguration
	 *            The JMX message queue configuration to set
	 */
	public void setJmxMessageQueueConfiguration(
			MessageQueueConfiguration jmxMessageQueueConfiguration) {
		// Null is rejected here, so once set, a queue configuration can never be replaced with
		// null through this setter.
		Preconditions.checkNotNull(jmxMessageQueueConfiguration,
				"The JMX message queue configuration can not be null");
		m_jmxMessageQueueConfiguration = jmxMessageQueueConfiguration;
	}

	/**
	 * Gets the JMX message queue configuration
	 * 
	 * @return The JMX message queue configuration
	 */
	public MessageQueueConfiguration getJmxMessageQueueConfiguration() {
		// Returns null if the setter was never called.
		return m_jmxMessageQueueConfiguration;
	}

	/**
	 * Sets the HealthRunner message queue configuration
	 * 
	 * @param healthRunnerMessageQueueConfiguration
	 *            The HealthRunner message queue configuration to set
	 */
	public void setHealthRunnerMessageQueueConfiguration(
			MessageQueueConfiguration healthRunnerMessageQueueConfiguration) {
		Preconditions.checkNotNull(healthRunnerMessageQueueConfiguration,
				"The HealthRunner message queue configuration can not be null");
		m_healthRunnerMessageQueueConfiguration = healthRunnerMessageQueueConfiguration;
	}

	/**
	 * Gets the HealthRunner message queue configuration
	 * 
	 * @return The HealthRunner message queue configuration
	 */
	public MessageQueueConfiguration getHealthRunnerMessageQueueConfiguration() {
		// Returns null if the setter was never called.
		return m_healthRunnerMessageQueueConfiguration;
	}

	/**
	 * Sets the downstream message queue configuration
	 * 
	 * @param downstreamMessageQueueConfiguration
	 *            The downstream message queue configuration to set
	 */
	public void setDownstreamMessageQueueConfiguration(
			MessageQueueConfiguration downstreamMessageQueueConfiguration) {
		Preconditions.checkNotNull(downstreamMessageQueueConfiguration,
				"The downstream message queue configuration can not be null");
		m_downstreamMessageQueueConfiguration = downstreamMessageQueueConfiguration;
	}

	/**
	 * Gets the downstream message queue configuration
	 * 
	 * @return The downstream message queue configuration
	 */
	public MessageQueueConfiguration getDownstreamMessageQueueConfiguration() {
		return m_downstreamMessageQueueConfiguration;
	}
}
