// Stand-in for the maker's health runner library, which no registry serves.
package com.elverel.healthrunner;

import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.hostedutils.JsonHelper;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.joda.time.DateTime;

/**
 * The report file a health runner keeps as JSON: its state, its process id, the time of its last
 * heartbeat, how long a check may go without one, and its last check's result. It is written to a
 * file beside it and moved into place, so a reader never sees half a report.
 */
public final class HealthRunnerReport {

    private HealthRunnerState m_state = HealthRunnerState.UNKNOWN;
    private int m_processId;
    private long m_lastHeartbeatTimeInMillis;
    private long m_testMaxDurationWithNoHeartbeatInSeconds;
    private HealthRunnerStatusMessage m_lastTestResult;

    /**
     * Loads a report, or answers null when it can not be read.
     */
    public static HealthRunnerReport tryLoad(String filePath) {
        try {
            return JsonHelper.objectFromJsonFile(HealthRunnerReport.class, filePath);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void deleteReport(String filePath) {
        new File(filePath).delete();
    }

    public void store(String filePath) {
        File temporaryFile = new File(filePath + ".tmp");
        JsonHelper.objectToJsonFile(this, temporaryFile.getPath());
        try {
            Files.move(temporaryFile.toPath(), new File(filePath).toPath(),
                       StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write the report: " + filePath, e);
        }
    }

    public HealthRunnerState getState() {
        return m_state;
    }

    public void setState(HealthRunnerState state) {
        m_state = state;
    }

    public int getProcessId() {
        return m_processId;
    }

    public void setProcessId(int processId) {
        m_processId = processId;
    }

    @JsonIgnore
    public DateTime getLastHeartbeatTime() {
        return new DateTime(m_lastHeartbeatTimeInMillis);
    }

    public long getLastHeartbeatTimeInMillis() {
        return m_lastHeartbeatTimeInMillis;
    }

    public void setLastHeartbeatTimeInMillis(long lastHeartbeatTimeInMillis) {
        m_lastHeartbeatTimeInMillis = lastHeartbeatTimeInMillis;
    }

    public long getTestMaxDurationWithNoHeartbeatInSeconds() {
        return m_testMaxDurationWithNoHeartbeatInSeconds;
    }

    public void setTestMaxDurationWithNoHeartbeatInSeconds(long seconds) {
        m_testMaxDurationWithNoHeartbeatInSeconds = seconds;
    }

    /**
     * Gets the last check's result, or null when none was made yet.
     */
    public HealthRunnerStatusMessage tryGetLastTestResult() {
        return m_lastTestResult;
    }

    public HealthRunnerStatusMessage getLastTestResult() {
        return m_lastTestResult;
    }

    public void setLastTestResult(HealthRunnerStatusMessage lastTestResult) {
        m_lastTestResult = lastTestResult;
    }
}
