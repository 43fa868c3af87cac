package com.elverel.model.healthdataservice;

import com.elverel.healthdata.HealthDataMessage;
import com.elverel.healthdata.IHealthDataMessageSubscriptionHandler;
import com.elverel.healthdata.IHealthDataSender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler that receives the health data upstream messages and forwards them to the downstream
 * processors.
 * 
 * @param <TMessage>
 *            The type of the health data message the handler will process
 */
public abstract class HealthDataSubscriptionHandler<TMessage extends HealthDataMessage>
		implements IHealthDataMessageSubscriptionHandler<TMessage> {

	/**
	 * The name of the health data logger
	 */
	private static final String HEALTH_DATA_LOGGER = "HealthDataLogger";

	/**
	 * The sender used to forwards the received health data messages to the downstream processors
	 */
	private final IHealthDataSender m_healthDataSender;

	/**
	 * The health data logger. Every received health data message is logged to it as JSON.
	 */
	private final Log m_healthDataLogger = LogFactory.getLog(HEALTH_DATA_LOGGER);

	private final Log m_logger = LogFactory.getLog(getClass());

	protected HealthDataSubscriptionHandler(IHealthDataSender healthDataSender) {
		m_healthDataSender = healthDataSender;
	}

	/**
	 * Forwards health data messages to the downstream processors
	 * 
	 * @param message
	 *            Health data message to forward
	 */
	protected void processHealthDataMessage(HealthDataMessage message) {
		// Any failure in logging or sending is logged as a warning and swallowed, so one bad
		// message does not propagate to the receiver.
		try {
			logHealthDataMessage(message);
			m_healthDataSender.send(message);
		} catch (Exception e) {
			// The message is named by its class, so a failure in toJsonString itself does not
			// escape this handler.
			String warningMessage = String
					.format("Failed processing the health data message: %s due to the following error: %s",
							message.getClass().getSimpleName(), e.getMessage());

			m_logger.warn(warningMessage);
		}
	}

	private void logHealthDataMessage(HealthDataMessage message) {
		// Every message is logged as JSON before it is sent.
		m_healthDataLogger.info(message.toJsonString());
	}
}
