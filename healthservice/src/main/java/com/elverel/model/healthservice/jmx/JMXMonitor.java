package com.elverel.model.healthservice.jmx;

import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.JMXSampleMessage;
import com.elverel.hostedutils.jmx.JMXException;
import com.elverel.hostedutils.jmx.JMXUtils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JMXMonitor is the base class for concrete JMX monitors.
 */
public abstract class JMXMonitor implements Runnable {
    /**
     * Plain fields are set once in the constructor; the protected ones are read by subclasses when
     * they build listeners or samples.
     */
    private final String m_environmentName;
    private final String m_componentName;
    protected final JMXServiceURL m_serviceURL;
    protected final ObjectName m_objectNamePattern;
    protected final Pattern m_attributeNameRegex;
    protected final IHealthDataSender m_healthDataSender;

    /**
     * Connector and connection are set and cleared together: both null means closed, and the
     * connector alone decides isConnectionOpened.
     */
    protected JMXConnector m_connector;
    protected MBeanServerConnection m_connection;

    protected final Log m_logger = LogFactory.getLog(getClass());

    /**
     * Creates a new instance of the JMXMonitor class.
     * @param environmentName The name of the environment of the monitor.
     * @param componentName The name of the component of the monitor.
     * @param serviceURL The JMX service URL of the JMX connection points for the monitor.
     * @param objectNamePattern The JMX object name of the JMX MBeans that should be monitored.
     * @param attributeNameRegex The regex of the JMX attribute names that should be monitored.
     * @param healthDataSender The destination to send the monitored JMX metric values.
     */
    protected JMXMonitor(String environmentName, String componentName, JMXServiceURL serviceURL,
                         ObjectName objectNamePattern, Pattern attributeNameRegex,
                         IHealthDataSender healthDataSender) {
        m_environmentName = environmentName;
        m_componentName = componentName;
        m_serviceURL = serviceURL;
        m_objectNamePattern = objectNamePattern;
        m_attributeNameRegex = attributeNameRegex;
        m_healthDataSender = healthDataSender;
    }

    /**
     * Tries to open the connection via the JMX service URL of the monitor.
     * @return True, if the connection is successfully opened; otherwise, false.
     */
    protected boolean tryOpenConnection() {
        // Reopening always starts from a closed state, so a stale connector is destroyed before it
        // is replaced.
        if (isConnectionOpened()) {
            closeConnection();
        }
        // Only the connector is assigned here; the connection stays null until
        // connectToJMXConnector succeeds.
        m_connector = JMXUtils.createJMXConnector(m_serviceURL);
        if (m_connector == null) {
            // A null JMX connector indicates that the connection attempt fails. So, log a warning
            // message and do not try to connect to the MBeanServer.
            final String warningMessage = String.format(
                "The Health Service failed to open JMX connection with component: %s, service URL: %s",
                m_componentName, m_serviceURL.getURLPath());
            m_logger.warn(warningMessage);
            return false;
        }

        try {
            JMXUtils.connectToJMXConnector(m_connector);
            // This runs only after a successful connect, so a non-null connection always belongs
            // to a connected connector.
            m_connection = JMXUtils.getMBeanServerConnection(m_connector);
            return true;
        } catch (JMXException e) {
            // Log a warning message and close the managed JMXConnector if it has been created.
            closeConnection();
            final String warningMessage = String.format(
                "Failed to get the MBean Server connection with component: %s, service URL: %s",
                m_componentName, m_serviceURL.getURLPath());
            m_logger.warn(warningMessage);
            return false;
        }
    }

    /**
     * Closes the established JMX connection.
     */
    protected void closeConnection() {
        // Calling this again is harmless: once the connector is null, nothing is destroyed twice.
        if (isConnectionOpened()) {
            JMXUtils.destroyJMXConnector(m_connector);
            m_connector = null;
            m_connection = null;
        }
    }

    /**
     * Queries the available JMX object names using the configured object name pattern.
     * @return A subset of available JMX object names matching the configured object name pattern.
     */
    protected Set<ObjectName> queryConnectionNames() {
        // Uses the current connection, so callers must call this only after tryOpenConnection has
        // returned true.
        return JMXUtils.queryConnectionNames(m_connection, m_objectNamePattern);
    }

    /**
     * Creates a JMXSample from the specified parameters.
     * @param metricObjectName The name of the JMX object being monitored.
     * @param metricAttributeName The name of the JMX attribute being monitored.
     * @param metricValue The sampled JMX metric value.
     * @param sampleTimestamp The timestamp for the JMX sample.
     * @return A JMXSampleMessage for the specified parameters.
     */
    protected JMXSampleMessage createJMXSample(String metricObjectName, String metricAttributeName,
                                               Object metricValue, Date sampleTimestamp) {
        // The host name comes from the live connection, not from the service URL, so a sample
        // needs an open connection.
        String hostName = JMXUtils.getConnectionHostName(m_connection);
        JMXSampleMessage jmxSample =
            new JMXSampleMessage(m_environmentName, hostName, m_componentName,
                                 m_serviceURL.getURLPath(), m_serviceURL.getPort(), metricObjectName,
                                 metricAttributeName, metricValue, sampleTimestamp);
        return jmxSample;
    }

    /**
     * The connector alone is the open marker; the connection may still be null between creation
     * and connect.
     */
    private boolean isConnectionOpened() {
        return m_connector != null;
    }
}
