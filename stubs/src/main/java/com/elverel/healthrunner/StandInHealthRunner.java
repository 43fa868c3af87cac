// A stand-in for the health runner program, which is not part of this project and is not served by
// any registry. It plays the runner that the Health Service launches: each period it checks that a
// host and port named in its configuration file answer, writes its report file, and sends the
// result to the health runners exchange; on "Shutdown:<name>" at its command port it writes the
// state SHUTDOWN and exits 0.
package com.elverel.healthrunner;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.healthcore.HealthStatus;
import com.elverel.healthdata.HealthDataMessageQueueSender;
import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.elverel.hostedutils.configuration.ConfigurationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Started as: java -jar &lt;jar&gt; --name N --configurationFile C --reportFile R --commandPort P
 */
public final class StandInHealthRunner {

    private static final Log LOGGER = LogFactory.getLog(StandInHealthRunner.class);

    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 2000;

    private final String m_name;
    private final Configuration m_configuration;
    private final String m_reportFilePath;
    private final IHealthDataSender m_sender;
    private volatile HealthRunnerStatusMessage m_lastTestResult;

    /**
     * What the runner checks and where it sends its results, read from its YAML file.
     */
    public static final class Configuration {
        private String m_targetHost = "localhost";
        private int m_targetPort;
        private long m_checkIntervalInSeconds = 5;
        private long m_testMaxDurationWithNoHeartbeatInSeconds = 30;
        private MessageQueueConfiguration m_healthRunnerMessageQueueConfiguration;

        public String getTargetHost() {
            return m_targetHost;
        }

        public void setTargetHost(String targetHost) {
            m_targetHost = targetHost;
        }

        public int getTargetPort() {
            return m_targetPort;
        }

        public void setTargetPort(int targetPort) {
            m_targetPort = targetPort;
        }

        public long getCheckIntervalInSeconds() {
            return m_checkIntervalInSeconds;
        }

        public void setCheckIntervalInSeconds(long checkIntervalInSeconds) {
            m_checkIntervalInSeconds = checkIntervalInSeconds;
        }

        public long getTestMaxDurationWithNoHeartbeatInSeconds() {
            return m_testMaxDurationWithNoHeartbeatInSeconds;
        }

        public void setTestMaxDurationWithNoHeartbeatInSeconds(long seconds) {
            m_testMaxDurationWithNoHeartbeatInSeconds = seconds;
        }

        public MessageQueueConfiguration getHealthRunnerMessageQueueConfiguration() {
            return m_healthRunnerMessageQueueConfiguration;
        }

        public void setHealthRunnerMessageQueueConfiguration(MessageQueueConfiguration configuration) {
            m_healthRunnerMessageQueueConfiguration = configuration;
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String name = options.get("--name");
        Configuration configuration = ConfigurationManager.loadFromYamlFile(
            options.get("--configurationFile"), Configuration.class);
        int commandPort = Integer.parseInt(options.get("--commandPort"));

        try (ServerSocket commandSocket = new ServerSocket(commandPort)) {
            StandInHealthRunner runner = new StandInHealthRunner(
                name, configuration, options.get("--reportFile"),
                HealthDataMessageQueueSender.newInstance(configuration.getHealthRunnerMessageQueueConfiguration()));
            runner.run(commandSocket);
        }
        System.exit(0);
    }

    private StandInHealthRunner(String name, Configuration configuration, String reportFilePath,
                                IHealthDataSender sender) {
        m_name = name;
        m_configuration = configuration;
        m_reportFilePath = reportFilePath;
        m_sender = sender;
    }

    private void run(ServerSocket commandSocket) throws IOException, InterruptedException {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::checkAndReport, 0,
                                      m_configuration.getCheckIntervalInSeconds(), TimeUnit.SECONDS);
        String shutdownCommand = "Shutdown:" + m_name;
        String command;
        do {
            try (Socket socket = commandSocket.accept()) {
                command = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            LOGGER.info("Health runner: " + m_name + " received the command: " + command);
        } while (!shutdownCommand.equals(command));

        scheduler.shutdown();
        scheduler.awaitTermination(CONNECT_TIMEOUT_IN_MILLISECONDS * 2, TimeUnit.MILLISECONDS);
        writeReport(HealthRunnerState.SHUTDOWN);
        m_sender.shutdown();
    }

    private void checkAndReport() {
        try {
            m_lastTestResult = check();
            writeReport(HealthRunnerState.RUNNING);
            m_sender.send(m_lastTestResult);
        } catch (RuntimeException e) {
            LOGGER.warn("Health runner: " + m_name + " failed to report: " + e);
        }
    }

    private HealthRunnerStatusMessage check() {
        String target = m_configuration.getTargetHost() + ":" + m_configuration.getTargetPort();
        HealthStatus status = HealthStatus.SUCCESS;
        String message = target + " answered";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(m_configuration.getTargetHost(),
                                                 m_configuration.getTargetPort()),
                           CONNECT_TIMEOUT_IN_MILLISECONDS);
        } catch (IOException e) {
            status = HealthStatus.FAILURE;
            message = target + " did not answer: " + e.getMessage();
        }
        return new HealthRunnerStatusMessage(m_name, HealthEnvironmentSettings.getLocalHostName(),
                                             status, message, new Date());
    }

    private void writeReport(HealthRunnerState state) {
        HealthRunnerReport report = new HealthRunnerReport();
        report.setState(state);
        report.setProcessId((int)ProcessHandle.current().pid());
        report.setLastHeartbeatTimeInMillis(System.currentTimeMillis());
        report.setTestMaxDurationWithNoHeartbeatInSeconds(
            m_configuration.getTestMaxDurationWithNoHeartbeatInSeconds());
        report.setLastTestResult(m_lastTestResult);
        report.store(m_reportFilePath);
    }
}
