package com.elverel.model.healthdataservice;

import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.healthdata.IHealthDataSender;

/**
 * Handler that receives health runners data messages from the upstream health agents and forwards
 * them to the downstream processors.
 */
public final class HealthRunnersDataSubscriptionHandler extends
		HealthDataSubscriptionHandler<HealthRunnerStatusMessage> {

	/**
	 * Creates a new instance
	 * 
	 * @param healthDataSender
	 *            The message sender that connects the Health Data Service to the downstream
	 *            processors
	 */
	public HealthRunnersDataSubscriptionHandler(IHealthDataSender healthDataSender) {
		super(healthDataSender);
	}

	@Override
	public Class<HealthRunnerStatusMessage> getMessageClass() {
		return HealthRunnerStatusMessage.class;
	}

	@Override
	public void processMessage(HealthRunnerStatusMessage message) {
		// Counters are started before and ended after processing, even if processing throws.
		HealthDataServicePerformanceCounters.getInstance()
				.healthRunnerMessageProcessingStarted();
		try {
			processHealthDataMessage(message);
		} finally {
			HealthDataServicePerformanceCounters.getInstance()
					.healthRunnerMessageProcessingEnded();
		}
	}
}
