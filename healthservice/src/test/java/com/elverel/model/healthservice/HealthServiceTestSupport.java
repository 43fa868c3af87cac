/*
 * Use follows a fixed order. The constructor writes the configuration file, start sets the root
 * property and boots Spring on the given port, and bean, url and request need a started context.
 * close stops a context that is still active and clears the property. Nested helpers collect
 * messages from an exchange and stand up a JMX connector server on a given port.
 */
package com.elverel.model.healthservice;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs the Health Service as its start builds it, under a root directory of the test's, with a
 * JMX exchange of its own and one-second monitoring.
 */
public final class HealthServiceTestSupport implements AutoCloseable {

    /**
     * The random suffix gives each instance its own exchange, so repeated runs do not see one
     * another's messages. The field is public so tests can listen on it.
     */
    public final String m_jmxExchange = "test.jmx." + UUID.randomUUID();
    private final File m_root;
    private final HttpClient m_httpClient = HttpClient.newHttpClient();
    private ConfigurableApplicationContext m_context;
    /**
     * The port is read back from the running web server, so start(0) still gives url() the real
     * port.
     */
    private int m_port;

    public HealthServiceTestSupport(File root) throws IOException {
        m_root = root;
        File directory = new File(root, "HealthService");
        // The result of mkdirs is not checked; if the directory is missing, writeString throws.
        directory.mkdirs();
        // The lines are joined with "\n", and exchangeName is indented two spaces to nest under
        // jmxMessageQueueConfiguration. java.home points the runners at the JVM running the tests.
        Files.writeString(new File(directory, "HealthServiceConfig.yml").toPath(), String.join("\n",
            "environmentName: test",
            "javaRuntimeEnvironmentDirectory: " + System.getProperty("java.home"),
            "healthRunnerMonitoringInitialDelayInSeconds: 1",
            "healthRunnerMonitoringIntervalInSeconds: 1",
            "startHealthRunnerTimeoutInSeconds: 30",
            "stopHealthRunnerTimeoutInSeconds: 15",
            "shutdownTimeoutInSeconds: 30",
            "jmxMessageQueueConfiguration:",
            "  exchangeName: " + m_jmxExchange));
    }

    public void start(int port) {
        // The property is set before the context is built, so every bean created during startup
        // resolves files under the test root.
        System.setProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY, m_root.getPath());
        m_context = SpringApplication.run(HealthServiceApplication.class, "--server.port=" + port);
        // With --server.port=0 the embedded server picks a free port; reading it here makes url()
        // correct in that case.
        m_port = ((WebServerApplicationContext)m_context).getWebServer().getPort();
    }

    public void stop() {
        m_context.close();
    }

    public <T> T bean(Class<T> beanClass) {
        return m_context.getBean(beanClass);
    }

    public String url(String path) {
        // The /healthservice base path is prepended as is, so path should start with "/", as in
        // "/jmx".
        return "http://localhost:" + m_port + "/healthservice" + path;
    }

    public HttpResponse<String> request(String method, String path, String json) throws Exception {
        // Content-Type is sent on every request. A null json sends no body, which suits GET and
        // DELETE.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url(path)))
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                                         : HttpRequest.BodyPublishers.ofString(json))
            .build();
        return m_httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        // The null check covers a start that never ran or failed. isActive skips a context already
        // closed by stop().
        if (m_context != null && m_context.isActive()) {
            stop();
        }
        System.clearProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so another process
        // could take the port before the caller binds it.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    /**
     * Collects the messages that reach an exchange from now on.
     */
    public static final class ExchangeListener implements AutoCloseable {

        /**
         * The consumer thread fills this queue, and tests poll it directly.
         */
        public final BlockingQueue<String> m_messages = new LinkedBlockingQueue<String>();
        private final Connection m_connection;

        public ExchangeListener(String exchange) throws Exception {
            m_connection = new ConnectionFactory().newConnection();
            Channel channel = m_connection.createChannel();
            // A durable fanout declaration lets the listener come up before anything else declares
            // the exchange. RabbitMQ refuses a redeclaration whose type or durability differs.
            channel.exchangeDeclare(exchange, "fanout", true);
            // The server-named queue is exclusive and auto-delete, and only messages published
            // after the bind are collected.
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchange, "");
            channel.basicConsume(queue, true, (tag, delivery) -> m_messages.add(
                new String(delivery.getBody(), StandardCharsets.UTF_8)), tag -> { });
        }

        @Override
        public void close() throws IOException {
            // Closing the connection closes its channel and consumer, and the exclusive queue goes
            // with it.
            m_connection.close();
        }
    }

    public static String serviceURL(int port) {
        return "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
    }

    /**
     * A JMX connector server on the platform MBean server, as a monitored JVM with JMX remote on.
     */
    public static final class MonitoredJvm implements AutoCloseable {
        private final Registry m_registry;
        private final JMXConnectorServer m_server;

        public MonitoredJvm(int port) throws Exception {
            // The registry of a connector server closed just before may hold the port a moment.
            Registry registry = null;
            // There are up to 51 tries (i = 0 to 50), 100 ms apart, about five seconds in all,
            // before the ExportException is rethrown.
            for (int i = 0; registry == null; i++) {
                try {
                    registry = LocateRegistry.createRegistry(port);
                } catch (ExportException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            m_registry = registry;
            // With no environment map, the connector exposes this test JVM's platform MBean
            // server, so a monitoring client sees the MBeans of the test process.
            m_server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL(serviceURL(port)), null, ManagementFactory.getPlatformMBeanServer());
            m_server.start();
        }

        @Override
        public void close() throws Exception {
            // The connector is stopped before the registry is unexported. Force true unexports the
            // registry even with calls in progress, which frees the port for the next
            // MonitoredJvm.
            m_server.stop();
            UnicastRemoteObject.unexportObject(m_registry, true);
        }
    }
}
