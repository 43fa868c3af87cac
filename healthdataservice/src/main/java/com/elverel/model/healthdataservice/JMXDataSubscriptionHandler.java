package com.elverel.model.healthdataservice;

import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.JMXSampleMessage;

/**
 * Handler that receives JMX data messages from the JMX data publisher and forwards them to the
 * downstream processors.
 */
public final class JMXDataSubscriptionHandler extends
		HealthDataSubscriptionHandler<JMXSampleMessage> {

	/**
	 * Creates a new instance
	 * 
	 * @param healthDataSender
	 *            The message sender that connects the Health Data Service to the downstream
	 *            processors
	 */
	public JMXDataSubscriptionHandler(IHealthDataSender healthDataSender) {
		super(healthDataSender);
	}

	@Override
	public Class<JMXSampleMessage> getMessageClass() {
		return JMXSampleMessage.class;
	}

	@Override
	public void processMessage(JMXSampleMessage message) {
		// Paired with the end call below so the active JMX count returns to its previous value.
		HealthDataServicePerformanceCounters.getInstance().jmxMessageProcessingStarted();
		try {
			processHealthDataMessage(message);
		} finally {
			HealthDataServicePerformanceCounters.getInstance().jmxMessageProcessingEnded();
		}
	}
}
