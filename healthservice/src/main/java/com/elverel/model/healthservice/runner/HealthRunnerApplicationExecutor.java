package com.elverel.model.healthservice.runner;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.hostedutils.ProcessHelper;
import com.elverel.hostedutils.RetriableTask;
import com.elverel.hostedutils.socket.SocketData;
import com.elverel.hostedutils.socket.SocketFactory;
import com.elverel.model.healthservice.HealthServiceException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.Executor;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This represents a Health Runner Application Executor that is responsible for executing the Health Runner
 * as a Java Application and implements the IHealthRunnerExecutor.
 *
 *
 */
public final class HealthRunnerApplicationExecutor implements IHealthRunnerExecutor,
        ExecuteResultHandler {

    /**
     * Constructor
     *
     * @param healthRunnerInstanceData - The instance data of the Health Runner that will be executed
     * @param javaRuntimeEnvironmentDirectory - Represents the Java Runtime Environment Directory
     */
    public HealthRunnerApplicationExecutor(
            final HealthRunnerInstanceData healthRunnerInstanceData,
            final String javaRuntimeEnvironmentDirectory) {
        this(healthRunnerInstanceData, javaRuntimeEnvironmentDirectory, new DefaultExecutor());
    }

    /**
     * Constructor that takes the executor used to run the Health Runner.
     *
     * @param healthRunnerInstanceData
     * @param javaRuntimeEnvironmentDirectory
     * @param executor
     */
    public HealthRunnerApplicationExecutor(
            final HealthRunnerInstanceData healthRunnerInstanceData,
            final String javaRuntimeEnvironmentDirectory,
            final Executor executor) {
        m_healthRunnerInstanceData = healthRunnerInstanceData;
        m_javaRuntimeEnvironmentDirectory = javaRuntimeEnvironmentDirectory;
        m_executor = executor;
    }

    /**
     * Starts the Health Runner Application Instance.
     */
    @Override
    public void start() {
        final String startMessageText = String.format(
                "Trying to execute Health Runner Application: %s",
                m_healthRunnerInstanceData.getName());
        m_logger.info(startMessageText);
        // The JVM always listens for a debugger on the debug port with suspend=n, so startup does
        // not wait for a debugger to attach; it listens on the loopback interface only. Each value
        // is its own argument, so a space in a path or the name stays within it.
        final CommandLine commandLine = new CommandLine(m_javaRuntimeEnvironmentDirectory + "/bin/java");
        commandLine.addArguments(new String[] {"-Xdebug",
                String.format("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=localhost:%d",
                        m_healthRunnerInstanceData.getDebugPort()),
                "-jar", String.format("-D%s=%s", SYSTEM_PROPERTY_HEALTH_RUNNER_LOG_FILE,
                        m_healthRunnerInstanceData.getLog4jFilePath()),
                m_healthRunnerInstanceData.getHealthRunner().getExecutableFilePath(),
                "--name", m_healthRunnerInstanceData.getName(),
                "--configurationFile", m_healthRunnerInstanceData.getHealthRunner().getConfigurationFilePath(),
                "--reportFile", m_healthRunnerInstanceData.getReportFilePath(),
                "--commandPort", String.valueOf(m_healthRunnerInstanceData.getCommandPort())}, false);
        m_logger.info("Health Runner Start Command: " + String.join(" ", commandLine.toStrings()));
        try {
            // Set before the launch, so a completion callback for a process that exits right
            // away is not overwritten; a launch that throws clears it again.
            m_healthRunnerInstanceData.setRunningState();
            // Passing this as the result handler makes the call asynchronous: it returns once the
            // process is launched, and onProcessComplete or onProcessFailed runs later, possibly
            // on another thread.
            m_executor.execute(commandLine, this);
        } catch (IOException exception) {
            m_healthRunnerInstanceData.setShutdownState();
            final String errorMessage = String
                    .format("The Health Runner: %s was failed to be invoked due to the following error: %s",
                            m_healthRunnerInstanceData.getName(), exception.getMessage());
            m_logger.error(errorMessage);
            throw new HealthServiceException(errorMessage, exception);
        }
    }

    /**
     * Stops the Health Runner Application Instance.
     */
    @Override
    public void stop() {
        final String stopMessageText = String.format(
                "Trying to stop the Health Runner Application: %s",
                m_healthRunnerInstanceData.getName());
        m_logger.info(stopMessageText);
        // Only asks the runner to exit over its command port and does not wait for it to exit; the
        // running flag is cleared later by the completion callbacks.
        sendHealthRunnerShutdownCommand(
                m_healthRunnerInstanceData.getName(),
                m_healthRunnerInstanceData.getCommandPort());
    }

    /**
     * Determines whether the Health Runner Application Instance is running.
     */
    @Override
    public boolean isRunning() {
        // Tracks the flag set by start and the callbacks, not the state in the runner's report
        // file.
        return m_healthRunnerInstanceData.isRunning();
    }

    /**
     * Kill the Health Runner Application process.
     */
    @Override
    public void kill() {
        try {
            // The process id comes from the runner's report file; when the report cannot be loaded
            // it is -1.
            ProcessHelper.killProcessTree(m_healthRunnerInstanceData.getProcessId());
        } catch (Exception e) {
            // A failed kill is only logged as a warning and never thrown, so callers cannot tell
            // whether the process is gone.
            final String warningMessage = String
                    .format("The Health Service failed to kill the process of Health Runner: %s with ProcessId: %d",
                            m_healthRunnerInstanceData.getName(), m_healthRunnerInstanceData.getProcessId());
            m_logger.warn(warningMessage);
        }
    }

    /**
     * Notifies the Executor when the flow completes.
     */
    public void onProcessComplete(final int exitValue) {
        final String informationMessage = String.format(
                "Health Runner: %s completed with exit code: %d",
                m_healthRunnerInstanceData.getName(), exitValue);
        m_logger.info(informationMessage);
        // The shutdown state is set before the exit code, so a reader polling isRunning may
        // briefly see the old exit code.
        m_healthRunnerInstanceData.setShutdownState();
        m_healthRunnerInstanceData.setExitCode(exitValue);
    }

    /**
     * Notifies the Executor when the flow fails.
     */
    public void onProcessFailed(final ExecuteException exception) {
        final String errorMessage = String
                .format("The Health Runner: %s was failed to be invoked due to the following error: %s",
                        m_healthRunnerInstanceData.getName(), exception.getMessage());
        m_logger.error(errorMessage);
        m_healthRunnerInstanceData.setShutdownState();
        // The failure exit code is recorded instead of the value from the exception, so any launch
        // or exit failure reads as -1.
        m_healthRunnerInstanceData.setExitCode(HealthRunnerInstanceData.FAILURE_EXIT_CODE);
    }

    private void sendHealthRunnerShutdownCommand(final String healthRunnerName, final int commandPort) {
        // Writes a "Shutdown:<name>" line with no line terminator to the runner's command port on
        // the local host name.
        Callable<Void> sendMessageTask = new Callable<Void>() {

            @Override
            public Void call() {
                SocketData socketData = new SocketData(HealthEnvironmentSettings.getLocalHostName(), commandPort);
                Socket socket = SocketFactory.create(socketData);
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    final String messageToSend = String.format("%s:%s", SHUTDOWN_COMMAND, healthRunnerName);
                    bufferedWriter.write(messageToSend);
                    bufferedWriter.flush();
                } catch (IOException exception) {
                    // This throws HealthServiceException out of call(), so RetriableTask may retry
                    // the send; the return after it is never reached.
                    handleExceptionInSendHealthRunnerShutdownCommand(healthRunnerName, exception);
                    return null;
                } finally {
                    if (bufferedWriter != null) {
                        try {
                            bufferedWriter.close();
                        } catch (IOException closeException) {
                            // Failures on close are ignored.
                        }
                    }
                    // The socket is returned to the factory on every path, even after a write
                    // failure.
                    SocketFactory.destroyObject(socketData, socket);
                }
                return null;
            }
        };
        final RetriableTask<Void> retriableTask = new RetriableTask<>(sendMessageTask);
        try {
            retriableTask.call();
        } catch (Exception exception) {
            // Errors left after RetriableTask finishes are logged and thrown again as
            // HealthServiceException, so stop() reports a failed send to its caller.
            handleExceptionInSendHealthRunnerShutdownCommand(healthRunnerName, exception);
        }
    }

    private void handleExceptionInSendHealthRunnerShutdownCommand(
            final String healthRunnerName, final Exception exception) {
        final String errorMessage = String
                .format("The Health Runner Application Executor failed to send a shutdown message to the Health Runner: %s due to the following error message: %s.",
                        healthRunnerName, ExceptionUtils.getRootCauseMessage(exception));
        m_logger.error(errorMessage);
        // Always throws.
        throw new HealthServiceException(errorMessage, exception);
    }

    private final HealthRunnerInstanceData m_healthRunnerInstanceData;
    private final String m_javaRuntimeEnvironmentDirectory;
    private final Executor m_executor;
    private final Log m_logger = LogFactory.getLog(getClass());

    private static final String SYSTEM_PROPERTY_HEALTH_RUNNER_LOG_FILE =
            "tableau.healthrunner.logfile";
    private static final String SHUTDOWN_COMMAND  = "Shutdown";
}
