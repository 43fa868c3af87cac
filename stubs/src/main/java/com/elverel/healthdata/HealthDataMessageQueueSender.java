// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Publishes health data messages as JSON to the durable fanout exchange of a RabbitMQ broker.
 */
public final class HealthDataMessageQueueSender implements IHealthDataSender {

    private final Channel m_channel;

    private final String m_exchangeName;

    public static IHealthDataSender newInstance(MessageQueueConfiguration configuration) {
        return new HealthDataMessageQueueSender(openChannel(configuration),
                                                configuration.getExchangeName());
    }

    private HealthDataMessageQueueSender(Channel channel, String exchangeName) {
        m_channel = channel;
        m_exchangeName = exchangeName;
    }

    @Override
    public synchronized void send(HealthDataMessage message) {
        try {
            m_channel.basicPublish(m_exchangeName, "", MessageProperties.PERSISTENT_TEXT_PLAIN,
                                   message.toJsonString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to publish to exchange: " + m_exchangeName, e);
        }
    }

    @Override
    public synchronized void send(Set<JMXSampleMessage> messages) {
        for (JMXSampleMessage message : messages) {
            send(message);
        }
    }

    @Override
    public void shutdown() {
        closeConnection(m_channel);
    }

    /**
     * Connects to the broker and declares the exchange of the configuration.
     */
    static Channel openChannel(MessageQueueConfiguration configuration) {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(configuration.getHost());
        connectionFactory.setPort(configuration.getPort());
        connectionFactory.setVirtualHost(configuration.getVirtualHost());
        connectionFactory.setUsername(configuration.getUserName());
        connectionFactory.setPassword(configuration.getPassword());
        try {
            Channel channel = connectionFactory.newConnection().createChannel();
            channel.exchangeDeclare(configuration.getExchangeName(), BuiltinExchangeType.FANOUT, true);
            return channel;
        } catch (IOException | TimeoutException e) {
            throw new IllegalStateException("Failed to open the message queue: "
                                            + configuration.getExchangeName() + " at "
                                            + configuration.getHost() + ":"
                                            + configuration.getPort(), e);
        }
    }

    static void closeConnection(Channel channel) {
        try {
            channel.getConnection().close();
        } catch (IOException e) {
            // The connection is gone either way.
        }
    }
}
