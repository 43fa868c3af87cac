package com.elverel.model.healthservice.runner;

import com.elverel.healthrunner.HealthRunnerReport;
import com.elverel.healthrunner.HealthRunnerState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Represents the HealthRunnerInstance data.
 *
 */
public final class HealthRunnerInstanceData {

    /**
     * Written as the exit code when the executor reports a failed process, so it can't be told
     * apart from a runner that truly exited with -1.
     */
    public static final int FAILURE_EXIT_CODE = -1;

    /**
     * Constructor
     *
     * @param healthRunner - The health runner object that holds the configuration info of the Health Runner instance
     */

    public HealthRunnerInstanceData(final HealthRunner healthRunner) {
        m_healthRunner = healthRunner;
    }

    /**
     * Gets the name of the Health Runner.
     *
     */
    public String getName() {
        return m_healthRunner.getName();
    }

    /**
     * Gets the Health Runner object that holds the configuration info of the Health Runner instance.
     *
     */
    public HealthRunner getHealthRunner() {
        return m_healthRunner;
    }

    /**
     * Sets the Health Runner Executor that will be used to handle the execution of the Health Runner.
     *
     */
    public void setHealthRunnerExecutor(final IHealthRunnerExecutor healthRunnerExecutor) {
        m_healthRunnerExecutor = healthRunnerExecutor;
    }

    /**
     * Gets the Health Runner Executor that will be used to handle the execution of the Health Runner.
     *
     */
    public IHealthRunnerExecutor getHealthRunnerExecutor() {
        return m_healthRunnerExecutor;
    }

    /**
     * Sets the Health Runner Report File Path.
     *
     */
    public void setReportFilePath(final String reportFilePath) {
        m_reportFilePath = reportFilePath;
    }

    /**
     * Gets the Health Runner Report File Path.
     *
     */
    public String getReportFilePath() {
        return m_reportFilePath;
    }

    /**
     * Sets the Health Runner Log4J File Path.
     *
     */
    public void setLog4jFilePath(final String log4jFilePath) {
        m_log4jFilePath = log4jFilePath;
    }

    /**
     * Gets the Health Runner Log4J File Path.
     *
     */
    public String getLog4jFilePath() {
        return m_log4jFilePath;
    }

    /**
     * Sets the port that the Health Service uses to communicate to the Health Runner.
     *
     */
    public void setCommandPort(final int commandPort) {
        m_commandPort = commandPort;
    }

    /**
     * Gets the port that the Health Service uses to communicate to the Health Runner.
     *
     */
    public int getCommandPort() {
        return m_commandPort;
    }

    /**
     * Sets the debug port that the this Health Runner uses.
     *
     */
    public void setDebugPort(final int debugPort) {
        m_debugPort = debugPort;
    }

    /**
     * Gets the debug port that this Health Runner uses.
     *
     */
    public int getDebugPort() {
        return m_debugPort;
    }

    /**
     * Determines whether the Health Runner reported state is running.
     *
     */
    public boolean healthRunnerReportedStateIsRunning() {
        HealthRunnerState state = getHealthRunnerReportedState();
        return state == HealthRunnerState.RUNNING;
    }

    /**
     * Determines whether the Health Runner reported state is shutdown.
     *
     */
    public boolean healthRunnerReportedStateIsShutdown() {
        HealthRunnerState state = getHealthRunnerReportedState();
        return state == HealthRunnerState.SHUTDOWN;
    }

    /**
     * Gets the state that the Health Runner reports.
     *
     */
    public HealthRunnerState getHealthRunnerReportedState() {
        // The report file is read again on each call; a missing or unreadable report gives UNKNOWN
        // instead of null.
        final HealthRunnerReport healthRunnerReport = tryLoadHealthRunnerReport();
        if (healthRunnerReport == null) {
            return HealthRunnerState.UNKNOWN;
        }

        return healthRunnerReport.getState();
    }

    /**
     * Gets the process id that the Health Runner reports.
     *
     * @return The process id, -1 if the report could not be loaded
     */
    public int getProcessId() {
        // This is a separate read from any state check, so the state and the process id may come
        // from different versions of the report.
        final HealthRunnerReport healthRunnerReport = tryLoadHealthRunnerReport();
        if (healthRunnerReport == null) {
            return -1;
        }

        return healthRunnerReport.getProcessId();
    }

    /**
     * Tries to load the Health Runner report from the Health Runner report file path.
     *
     * @return An object holding the report, null if there was a failure
     */
    public HealthRunnerReport tryLoadHealthRunnerReport() {
        // The report is written by the runner process; this returns null instead of throwing when
        // it cannot be loaded.
        return HealthRunnerReport.tryLoad(getReportFilePath());
    }

    /**
     * Deletes the Health Runner report from the Health Runner report file path.
     */
    public void deleteHealthRunnerReport() {
        HealthRunnerReport.deleteReport(getReportFilePath());
    }

    /**
     * Gets the threadSafeQueue which contains the different Health Runner tasks.
     */
    public BlockingQueue<Runnable> getHealthRunnerTasks() {
        return m_healthRunnerTasks;
    }

    /**
     * Gets the object to handle each Health Runner task.
     */
    public HealthRunnerTasksHandler getHealthRunnerTasksHandler() {
        return m_healthRunnerTasksHandler;
    }

    /**
     * Sets the object to handle each Health Runner task.
     */
    public void setHealthRunnerTasksHandler(final HealthRunnerTasksHandler value) {
        m_healthRunnerTasksHandler = value;
    }

    /**
     * Determines whether the Health Runner is running.
     */
    public boolean isRunning() {
        return m_isRunning;
    }

    /**
     * Sets the Health Runner to running state.
     */
    public void setRunningState() {
        m_isRunning = true;
    }

    /**
     * Sets the Health Runner to shutdown state.
     */
    public void setShutdownState() {
        m_isRunning = false;
    }

    /**
     * Sets the exit code of the Health Runner.
     */
    public void setExitCode(final int exitCode) {
        m_exitCode = exitCode;
    }

    /**
     * Gets the exit code of the Health Runner.
     */
    public int getExitCode() {
        return m_exitCode;
    }

    private final HealthRunner m_healthRunner;

    private IHealthRunnerExecutor m_healthRunnerExecutor;
    private String m_reportFilePath;
    private String m_log4jFilePath;
    private int m_commandPort;
    private int m_debugPort;
    /**
     * Created with the object and never replaced; LinkedBlockingQueue is unbounded, so tasks put
     * on it never block.
     */
    private BlockingQueue<Runnable> m_healthRunnerTasks = new LinkedBlockingQueue<>();
    private HealthRunnerTasksHandler m_healthRunnerTasksHandler;
    /**
     * The runner process flag is set and cleared from different threads (the launch, then the
     * executor callbacks), so it is volatile.
     */
    private volatile boolean m_isRunning = false;
    /**
     * Stays 0 until the process ends, so 0 is read both before exit and after a clean exit.
     */
    private volatile int m_exitCode;
}
