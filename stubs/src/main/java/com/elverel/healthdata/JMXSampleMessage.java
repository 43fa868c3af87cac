// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sampled value of a JMX attribute, with where it was read and when, and free metadata.
 */
public final class JMXSampleMessage extends HealthDataMessage {

    private String m_environmentName;
    private String m_hostName;
    private String m_componentName;
    private String m_urlPath;
    private int m_port;
    private String m_metricObjectName;
    private String m_metricAttributeName;
    private Object m_metricValue;
    private Date m_timestamp;
    private Map<String, Object> m_metricMetadata = new LinkedHashMap<String, Object>();

    /**
     * Used when a message is read from JSON.
     */
    public JMXSampleMessage() {
    }

    public JMXSampleMessage(String environmentName, String hostName, String componentName,
                            String urlPath, int port, String metricObjectName,
                            String metricAttributeName, Object metricValue, Date timestamp) {
        m_environmentName = environmentName;
        m_hostName = hostName;
        m_componentName = componentName;
        m_urlPath = urlPath;
        m_port = port;
        m_metricObjectName = metricObjectName;
        m_metricAttributeName = metricAttributeName;
        m_metricValue = metricValue;
        m_timestamp = timestamp;
    }

    public void addMetricMetadata(String name, Object value) {
        m_metricMetadata.put(name, value);
    }

    public String getEnvironmentName() {
        return m_environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        m_environmentName = environmentName;
    }

    public String getHostName() {
        return m_hostName;
    }

    public void setHostName(String hostName) {
        m_hostName = hostName;
    }

    public String getComponentName() {
        return m_componentName;
    }

    public void setComponentName(String componentName) {
        m_componentName = componentName;
    }

    public String getUrlPath() {
        return m_urlPath;
    }

    public void setUrlPath(String urlPath) {
        m_urlPath = urlPath;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public String getMetricObjectName() {
        return m_metricObjectName;
    }

    public void setMetricObjectName(String metricObjectName) {
        m_metricObjectName = metricObjectName;
    }

    public String getMetricAttributeName() {
        return m_metricAttributeName;
    }

    public void setMetricAttributeName(String metricAttributeName) {
        m_metricAttributeName = metricAttributeName;
    }

    public Object getMetricValue() {
        return m_metricValue;
    }

    public void setMetricValue(Object metricValue) {
        m_metricValue = metricValue;
    }

    public Date getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_timestamp = timestamp;
    }

    public Map<String, Object> getMetricMetadata() {
        return m_metricMetadata;
    }

    public void setMetricMetadata(Map<String, Object> metricMetadata) {
        m_metricMetadata = metricMetadata;
    }
}
