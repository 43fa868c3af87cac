/*
 * Builds the Health Data Service through HealthDataServiceApplication.createContext and runs it
 * against a RabbitMQ broker reached with ConnectionFactory defaults. Each test gets a fresh
 * context and connection. Each test publishes JSON to the JMX or runner exchange and reads what
 * the service passes on from a temporary queue bound to the downstream exchange. Captured console
 * output checks the logging, and the platform MBean server checks the performance counters.
 */
package com.elverel.model.healthdataservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.healthcore.HealthStatus;
import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.healthdata.JMXSampleMessage;
import com.elverel.health.performancecounter.jmx.JMXMonitoringManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The Health Data Service as its start builds it, with the shipped configuration, against the
 * RabbitMQ broker on this machine.
 */
@ExtendWith(OutputCaptureExtension.class)
class HealthDataServiceTest {

	/**
	 * The tests publish to these exchanges with an empty routing key and read from the downstream
	 * one.
	 */
	private static final String JMX_EXCHANGE = "health.jmx";
	private static final String RUNNERS_EXCHANGE = "health.runners";
	private static final String DOWNSTREAM_EXCHANGE = "health.downstream";

	private Connection m_connection;
	private Channel m_channel;
	/**
	 * The RabbitMQ consumer thread fills this queue and the test thread polls it, so it must be a
	 * thread-safe queue.
	 */
	private final BlockingQueue<String> m_downstream = new LinkedBlockingQueue<String>();
	private AnnotationConfigApplicationContext m_context;
	private HealthDataService m_service;

	@BeforeEach
	void start() throws Exception {
		// The path is relative to the working directory, so ../health resolves only when the tests
		// run from the module directory.
		System.setProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY, "../health");
		m_connection = new ConnectionFactory().newConnection();
		m_channel = m_connection.createChannel();
		// Messages left in the subscriptions by an earlier run would be counted too.
		m_channel.queueDelete("JMXDataSubscription");
		m_channel.queueDelete("HealthRunnersDataSubscription");

		m_context = HealthDataServiceApplication.createContext();
		m_service = m_context.getBean(HealthDataService.class);

		// A no-argument queueDeclare gives a server-named, exclusive, auto-delete queue. It is
		// bound after the context starts, and only messages published after the bind reach it.
		String queue = m_channel.queueDeclare().getQueue();
		m_channel.queueBind(queue, DOWNSTREAM_EXCHANGE, "");
		// With auto-acknowledge each delivery is settled at once. The body is decoded as UTF-8,
		// matching how publish encodes it.
		m_channel.basicConsume(queue, true, (tag, delivery) -> m_downstream.add(
			new String(delivery.getBody(), StandardCharsets.UTF_8)), tag -> { });
	}

	@AfterEach
	void stop() throws Exception {
		// The context is closed before the connection. Closing the connection also removes the
		// exclusive downstream queue.
		m_context.close();
		m_connection.close();
	}

	@Test
	void jmxSampleIsLoggedAndForwardedUnchanged(CapturedOutput output) throws Exception {
		JMXSampleMessage sample = new JMXSampleMessage("test", "host", "component", "/jndi/jmxrmi",
													   9010, "java.lang:type=Memory",
													   "HeapMemoryUsage",
													   Collections.singletonMap("used", 5),
													   new Date(1000));
		// The metadata is added before serializing, so the forwarded JSON must carry it as well.
		sample.addMetricMetadata("oldValue", 4);

		publish(JMX_EXCHANGE, sample.toJsonString());

		// poll returns null after 10 seconds if nothing arrives, so a lost message fails the
		// equality instead of hanging the test.
		assertThat(m_downstream.poll(10, TimeUnit.SECONDS)).isEqualTo(sample.toJsonString());
		// The captured output holds both streams, so the log line must name HealthDataLogger and
		// hold the exact JSON.
		assertThat(output.getAll()).contains("HealthDataLogger").contains(sample.toJsonString());
	}

	@Test
	void healthRunnerStatusIsLoggedAndForwardedUnchanged(CapturedOutput output) throws Exception {
		HealthRunnerStatusMessage status = new HealthRunnerStatusMessage(
			"runner", "host", HealthStatus.FAILURE, "localhost:1 did not answer", new Date(2000));

		publish(RUNNERS_EXCHANGE, status.toJsonString());

		assertThat(m_downstream.poll(10, TimeUnit.SECONDS)).isEqualTo(status.toJsonString());
		assertThat(output.getAll()).contains(status.toJsonString());
	}

	@Test
	void startingAndStoppingTheProcessing() throws Exception {
		// Processing already runs once the context has started, so a second start of either
		// receiver throws.
		assertThatThrownBy(m_service::startProcessingJMXData)
			.isInstanceOf(HealthDataServiceException.class);
		assertThatThrownBy(m_service::startProcessingHealthRunnersData)
			.isInstanceOf(HealthDataServiceException.class);

		// The second stop must not throw, so stopping is repeatable.
		m_service.stopProcessingJMXData();
		m_service.stopProcessingJMXData();
		assertThat(m_service.isProcessingJMXData()).isFalse();

		// Restarting after a stop is allowed, and forwarding resumes, as the polled sample shows.
		m_service.startProcessingJMXData();
		String sample = new JMXSampleMessage("test", "host", "component", "/jndi/jmxrmi", 1,
											 "a:b=c", "Value", 1, new Date(4000)).toJsonString();
		publish(JMX_EXCHANGE, sample);
		assertThat(m_downstream.poll(10, TimeUnit.SECONDS)).isEqualTo(sample);
	}

	@Test
	void performanceCountersCountTheMessages() throws Exception {
		// Three JMX samples plus one runner status make the four messages the counters must show.
		for (int i = 0; i < 3; i++) {
			publish(JMX_EXCHANGE, new JMXSampleMessage("test", "host", "component", "/jndi/jmxrmi",
													   1, "a:b=c", "Value", i, new Date())
				.toJsonString());
		}
		publish(RUNNERS_EXCHANGE, new HealthRunnerStatusMessage("runner", "host",
																HealthStatus.SUCCESS, "ok",
																new Date()).toJsonString());
		// The counters are read only after all four messages have come through downstream.
		for (int i = 0; i < 4; i++) {
			assertThat(m_downstream.poll(10, TimeUnit.SECONDS)).isNotNull();
		}

		// The counters are found on the platform MBean server under the manager's name format,
		// filled with the service name.
		ObjectName counters = new ObjectName(
			String.format(JMXMonitoringManager.OBJECT_NAME_FORMAT, "HealthDataService"));
		javax.management.MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The total is 3 + 1 = 4. Every active counter is back to 0 because nothing is still in
		// flight.
		assertThat(server.getAttribute(counters, "totalHealthDataMessages")).isEqualTo(4L);
		assertThat(server.getAttribute(counters, "activeHealthDataMessages")).isEqualTo(0L);
		assertThat(server.getAttribute(counters, "activeJMXMessages")).isEqualTo(0L);
		assertThat(server.getAttribute(counters, "activeHealthRunnerMessages")).isEqualTo(0L);
	}

	private void publish(String exchange, String body) throws Exception {
		// Null properties and an empty routing key; the body is encoded as UTF-8.
		m_channel.basicPublish(exchange, "", null, body.getBytes(StandardCharsets.UTF_8));
	}
}
