// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.elverel.hostedutils.JsonHelper;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives the messages of a subscription: a durable queue named after the subscription, bound
 * to the fanout exchange of the configuration. Each message is read from JSON into the handler's
 * message class and handed to it; a message that can not be read or handled is logged and dropped.
 */
public final class HealthDataMessageQueueReceiver implements IHealthDataReceiver {

    private static final Log LOGGER = LogFactory.getLog(HealthDataMessageQueueReceiver.class);

    private final Channel m_channel;

    public static <T extends HealthDataMessage> IHealthDataReceiver newInstance(
        MessageQueueConfiguration configuration, String subscriptionName,
        IHealthDataMessageSubscriptionHandler<T> handler) {
        Channel channel = HealthDataMessageQueueSender.openChannel(configuration);
        try {
            channel.queueDeclare(subscriptionName, true, false, false, null);
            channel.queueBind(subscriptionName, configuration.getExchangeName(), "");
            channel.basicConsume(subscriptionName, false, (consumerTag, delivery) -> {
                String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
                try {
                    handler.processMessage(JsonHelper.objectFromJsonString(handler.getMessageClass(), body));
                } catch (Exception e) {
                    LOGGER.warn("Subscription: " + subscriptionName + " dropped the message: " + body
                                + " due to the following error: " + e.getMessage());
                }
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            }, consumerTag -> { });
        } catch (IOException e) {
            HealthDataMessageQueueSender.closeConnection(channel);
            throw new UncheckedIOException("Failed to subscribe: " + subscriptionName, e);
        }
        return new HealthDataMessageQueueReceiver(channel);
    }

    private HealthDataMessageQueueReceiver(Channel channel) {
        m_channel = channel;
    }

    @Override
    public void shutdown() {
        HealthDataMessageQueueSender.closeConnection(m_channel);
    }
}
