// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import com.elverel.healthcore.HealthStatus;

import java.util.Date;

/**
 * The result of one check that a health runner made.
 */
public final class HealthRunnerStatusMessage extends HealthDataMessage {

    private String m_healthRunnerName;
    private String m_hostName;
    private HealthStatus m_status;
    private String m_message;
    private Date m_timestamp;

    /**
     * Used when a message is read from JSON.
     */
    public HealthRunnerStatusMessage() {
    }

    public HealthRunnerStatusMessage(String healthRunnerName, String hostName, HealthStatus status,
                                     String message, Date timestamp) {
        m_healthRunnerName = healthRunnerName;
        m_hostName = hostName;
        m_status = status;
        m_message = message;
        m_timestamp = timestamp;
    }

    public String getHealthRunnerName() {
        return m_healthRunnerName;
    }

    public void setHealthRunnerName(String healthRunnerName) {
        m_healthRunnerName = healthRunnerName;
    }

    public String getHostName() {
        return m_hostName;
    }

    public void setHostName(String hostName) {
        m_hostName = hostName;
    }

    public HealthStatus getStatus() {
        return m_status;
    }

    public void setStatus(HealthStatus status) {
        m_status = status;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public Date getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_timestamp = timestamp;
    }
}
