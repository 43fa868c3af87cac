/*
 * Runs real health runner processes from a built jar. Each runner's YAML configuration names a TCP
 * target and a per-test message exchange. start opens a server socket as a target that answers,
 * and writes a second configuration aimed at a free port nobody listens on, so one runner reports
 * SUCCESS and the other FAILURE. Tests create runners over REST, poll the instance endpoint until
 * the expected state and status, and then inspect the manager's instance data, the live processes
 * and the captured log. The polling waits check every 200 ms for about 20 s.
 */
package com.elverel.model.healthservice.runner;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.healthcore.HealthStatus;
import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.hostedutils.JsonHelper;
import com.elverel.model.healthservice.HealthServiceConfigurationManager;
import com.elverel.model.healthservice.HealthServiceTestSupport;
import com.elverel.model.healthservice.HealthServiceTestSupport.ExchangeListener;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Health runners launched by the Health Service as its start builds it, played by the stand-in
 * health runner that the stubs module builds.
 */
@ExtendWith(OutputCaptureExtension.class)
class HealthRunnerTest {

    /**
     * The path is relative to the working directory, so the tests must run from the healthservice
     * module after the stubs jar is built.
     */
    private static final String RUNNER_JAR =
        new File("../stubs/target/stubs-1.0.0-runner.jar").getAbsolutePath();

    @TempDir
    File m_root;

    /**
     * JUnit makes a new instance per test, so each test gets its own exchange and hears no
     * statuses from other runs.
     */
    private final String m_runnersExchange = "test.runners." + UUID.randomUUID();
    private HealthServiceTestSupport m_healthService;
    private ServerSocket m_target;
    private String m_answeringConfiguration;
    private String m_closedConfiguration;

    @BeforeEach
    void start() throws Exception {
        // Port 0 binds any free port. The socket stays open for the whole test, so connections to
        // it succeed.
        m_target = new ServerSocket(0);
        m_answeringConfiguration = writeRunnerConfiguration("answering", m_target.getLocalPort());
        // freePort only yields a number and nothing listens on it, so a runner using this file
        // fails its checks.
        m_closedConfiguration = writeRunnerConfiguration("closed", HealthServiceTestSupport.freePort());
        m_healthService = new HealthServiceTestSupport(m_root);
        m_healthService.start(0);
    }

    @AfterEach
    void stop() throws Exception {
        m_healthService.close();
        // Closed after the service, so runners keep their target until they are stopped.
        m_target.close();
    }

    @Test
    void createdRunnersRunAndTheirInstancesShowTheirLastCheck() throws Exception {
        try (ExchangeListener statuses = new ExchangeListener(m_runnersExchange)) {
            // A missing configuration file is rejected, with its path in the message.
            assertThat(create("bad", false, RUNNER_JAR, m_root + "/missing.yml").body())
                .isEqualTo("The configuration file: " + m_root + "/missing.yml of the Health Runner does not exist.");
            assertThat(create("up", false, RUNNER_JAR, m_answeringConfiguration).statusCode()).isEqualTo(201);
            assertThat(create("down", false, RUNNER_JAR, m_closedConfiguration).statusCode()).isEqualTo(201);
            assertThat(create("up", false, RUNNER_JAR, m_answeringConfiguration).statusCode()).isEqualTo(409);

            awaitInstance("up", HealthStatus.SUCCESS);
            awaitInstance("down", HealthStatus.FAILURE);
            HealthRunnerInstanceData up = instanceData("up");
            HealthRunnerInstanceData down = instanceData("down");
            // Command and debug ports across both runners are all distinct.
            assertThat(new int[] { up.getDebugPort(), down.getCommandPort(), down.getDebugPort() })
                .doesNotContain(up.getCommandPort()).doesNotHaveDuplicates();
            // The launched command line carries the name, the command port and the debug address
            // from the instance data.
            assertThat(ProcessHandle.of(up.getProcessId()).get().info().commandLine().get())
                .contains("--name up", "--commandPort " + up.getCommandPort(), "address=localhost:" + up.getDebugPort());
            assertThat(m_healthService.request("GET", "/healthrunners", null).body())
                .contains("\"name\":\"up\"", "\"name\":\"down\"");
            // PUT on runners answers 405, and the stored configuration path remains the answering
            // one.
            assertThat(m_healthService.request("PUT", "/healthrunners", String.format(
                "{\"name\":\"up\",\"type\":\"APPLICATION\",\"executableFilePath\":\"%s\",\"configurationFilePath\":\"%s\"}",
                RUNNER_JAR, m_closedConfiguration)).statusCode()).isEqualTo(405);
            assertThat(m_healthService.request("GET", "/healthrunners/up", null).body())
                .contains("\"configurationFilePath\":\"" + m_answeringConfiguration + "\"");
            // Either runner may report first, so the name is checked against both.
            HealthRunnerStatusMessage status = JsonHelper.objectFromJsonString(
                HealthRunnerStatusMessage.class, statuses.m_messages.poll(10, TimeUnit.SECONDS));
            assertThat(status.getHealthRunnerName()).isIn("up", "down");
            // DELETE on instances is not allowed either.
            assertThat(m_healthService.request("DELETE", "/healthrunnerinstances/up", null).statusCode())
                .isEqualTo(405);
        }
    }

    @Test
    void runnerWhosePathsHoldASpaceStarts() throws Exception {
        // The jar and its configuration sit in a folder whose name holds a space, so a launch that
        // split the paths on spaces would fail to start the runner.
        File folder = new File(m_root, "with space");
        folder.mkdir();
        File runner = new File(folder, "runner.jar");
        File configuration = new File(folder, "answering.yml");
        Files.copy(new File(RUNNER_JAR).toPath(), runner.toPath());
        Files.copy(new File(m_answeringConfiguration).toPath(), configuration.toPath());

        create("up", false, runner.getPath(), configuration.getPath());
        awaitInstance("up", HealthStatus.SUCCESS);
    }

    @Test
    void healthStatusCountsTheRunnersThatAffectMachineHealth() throws Exception {
        assertThat(m_healthService.request("GET", "/healthstatus", null).body()).isEqualTo("true");
        // A failing runner created with effectMachineHealthStatus false leaves health true.
        create("ignored", false, RUNNER_JAR, m_closedConfiguration);
        awaitInstance("ignored", HealthStatus.FAILURE);
        assertThat(m_healthService.request("GET", "/healthstatus", null).body()).isEqualTo("true");

        create("up", true, RUNNER_JAR, m_answeringConfiguration);
        create("down", true, RUNNER_JAR, m_closedConfiguration);
        awaitInstance("up", HealthStatus.SUCCESS);
        awaitInstance("down", HealthStatus.FAILURE);
        // With one success out of two counting runners, health is false at the configured rating.
        assertThat(m_healthService.request("GET", "/healthstatus", null).body()).isEqualTo("false");

        // The live configuration is changed without a restart. One success out of two counting
        // runners is a share of 0.5, which the next request reports as healthy once the rating is
        // 0.5.
        m_healthService.bean(HealthServiceConfigurationManager.class).getConfiguration()
            .setSuccessHealthStatusRating(0.5);
        assertThat(m_healthService.request("GET", "/healthstatus", null).body()).isEqualTo("true");
    }

    @Test
    void deletedRunnerIsShutDownAndItsReportRemoved() throws Exception {
        create("up", false, RUNNER_JAR, m_answeringConfiguration);
        awaitInstance("up", HealthStatus.SUCCESS);
        HealthRunnerInstanceData data = instanceData("up");
        // The handle is taken before delete, while the instance data still names the process.
        ProcessHandle process = ProcessHandle.of(data.getProcessId()).get();

        assertThat(m_healthService.request("DELETE", "/healthrunners/up", null).statusCode()).isEqualTo(204);

        assertThat(process.onExit().get(20, TimeUnit.SECONDS).isAlive()).isFalse();
        // The report file may outlive the exit briefly, so its removal is awaited.
        await(() -> !new File(data.getReportFilePath()).exists());
        // The instance data fetched before deletion is expected to hold exit code 0 after
        // shutdown.
        assertThat(data.getExitCode()).isZero();
        assertThat(m_healthService.request("GET", "/healthrunners/up", null).statusCode()).isEqualTo(404);
    }

    @Test
    void storedRunnersStartWithTheServiceAndStopWithIt() throws Exception {
        create("up", false, RUNNER_JAR, m_answeringConfiguration);
        awaitInstance("up", HealthStatus.SUCCESS);
        ProcessHandle first = ProcessHandle.of(instanceData("up").getProcessId()).get();

        // stop must end the runner process. The next start then launches a new one, shown by a
        // different pid.
        m_healthService.stop();
        assertThat(first.isAlive()).isFalse();

        m_healthService.start(0);
        awaitInstance("up", HealthStatus.SUCCESS);
        assertThat(instanceData("up").getProcessId()).isNotEqualTo(first.pid());
    }

    @Test
    void monitorReportsAPausedRunnerAsUnhealthyAndAGoneOneAsNotRunning(CapturedOutput output)
        throws Exception {
        create("up", false, RUNNER_JAR, m_answeringConfiguration);
        awaitInstance("up", HealthStatus.SUCCESS);
        ProcessHandle process = ProcessHandle.of(instanceData("up").getProcessId()).get();

        // STOP freezes the process without ending it, so it stops answering while staying alive.
        // CONT resumes it before destroyForcibly.
        signal("STOP", process);
        await(() -> output.getAll().contains("Health Runner: up is unhealthy."));
        signal("CONT", process);

        // Remembers the log length so that only lines logged after the kill can satisfy the wait.
        int logged = output.getAll().length();
        process.destroyForcibly();
        await(() -> output.getAll().substring(logged).contains("Health Runner: up is not running."));
    }

    private java.net.http.HttpResponse<String> create(String name, boolean effectMachineHealthStatus,
                                                      String executable, String configuration)
        throws Exception {
        // Values go into the JSON unescaped, so paths must hold no quote or backslash.
        return m_healthService.request("POST", "/healthrunners", String.format(
            "{\"name\":\"%s\",\"type\":\"APPLICATION\",\"executableFilePath\":\"%s\","
            + "\"configurationFilePath\":\"%s\",\"effectMachineHealthStatus\":%s}",
            name, executable, configuration, effectMachineHealthStatus));
    }

    /**
     * Reads the manager's in-memory data: ports, process id, report path and exit code, which the
     * instance endpoint does not return.
     */
    private HealthRunnerInstanceData instanceData(String name) {
        return m_healthService.bean(HealthRunnerService.class).getHealthRunnerManager()
            .getHealthRunnerInstanceData(name);
    }

    private void awaitInstance(String name, HealthStatus status) throws Exception {
        // The body must equal this string exactly, for example
        // {"name":"up","state":"RUNNING","status":"SUCCESS"}, so any other field order or extra
        // field keeps the wait going.
        String expected = String.format("{\"name\":\"%s\",\"state\":\"RUNNING\",\"status\":\"%s\"}", name, status);
        await(() -> {
            try {
                return m_healthService.request("GET", "/healthrunnerinstances/" + name, null).body()
                    .equals(expected);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so request failures are wrapped
                // and end the wait with an error.
                throw new IllegalStateException(e);
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks, 200 ms apart (about 20 s). The final assertion checks once more, so a
        // condition met after the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    private static void signal(String signal, ProcessHandle process) throws Exception {
        // Uses the system kill command, so these tests need a Unix-like host. waitFor returns only
        // after the signal is sent.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(process.pid())).start().waitFor();
    }

    private String writeRunnerConfiguration(String name, int targetPort) throws Exception {
        File file = new File(m_root, name + ".yml");
        // A one second check interval and a two second heartbeat limit keep the waits short. The
        // exchange is this test's own, which the listener above watches.
        Files.writeString(file.toPath(), String.join("\n",
            "targetHost: localhost",
            "targetPort: " + targetPort,
            "checkIntervalInSeconds: 1",
            "testMaxDurationWithNoHeartbeatInSeconds: 2",
            "healthRunnerMessageQueueConfiguration:",
            "  exchangeName: " + m_runnersExchange));
        return file.getPath();
    }
}
