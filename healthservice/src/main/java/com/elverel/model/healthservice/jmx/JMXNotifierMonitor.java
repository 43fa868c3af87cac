package com.elverel.model.healthservice.jmx;

import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.JMXSampleMessage;
import com.elverel.hostedutils.jmx.JMXException;
import com.elverel.hostedutils.jmx.JMXUtils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * JMXNotifierMonitor is the JMX monitor that subscribes for JMX attribute change notifications.
 */
public final class JMXNotifierMonitor extends JMXMonitor {
    // Notify the JMXNotifierMonitor that the connection should be reopened could be due to a new error.
    // Volatile, as the notification thread sets it while the scheduler thread reads it.
    private volatile boolean m_needToReopenConnection = true;

    /**
     * Creates a new instance of the JMXNotifierMonitor class.
     * @param environmentName The name of the environment of the monitor.
     * @param componentName The name of the component of the monitor.
     * @param serviceURL The JMX service URL of the JMX connection points for the monitor.
     * @param objectNamePattern The JMX object name of the JMX MBeans that should be monitored.
     * @param attributeNameRegex The regex of the JMX attribute names that should be monitored.
     * @param healthDataSender The destination to send the monitored JMX metric values.
     */
    public JMXNotifierMonitor(String environmentName, String componentName,
                              JMXServiceURL serviceURL, ObjectName objectNamePattern,
                              Pattern attributeNameRegex, IHealthDataSender healthDataSender) {
        super(environmentName, componentName, serviceURL, objectNamePattern, attributeNameRegex,
              healthDataSender);
    }

    /**
     * Checks whether the JMX connection has been re-connected if the current connection failed.
     */
    @Override
    public void run() {
        // When the flag is clear, nothing happens and the existing subscriptions are left in
        // place.
        if (m_needToReopenConnection) {
            try {
                // The flag stays set until a connection was opened, so a failed open is tried
                // again on the next run.
                m_needToReopenConnection = !refreshConnection();
            } catch (Exception e) {
                // Do not close the connector as it might not be initialized.
                final String warningMessage = String.format(
                    "The JMX notifier failed to subscribe to notifications due to the following error message: %s",
                    ExceptionUtils.getRootCauseMessage(e));
                m_logger.warn(warningMessage);
            }
        }
    }

    private boolean refreshConnection() {
        if (tryOpenConnection()) {
            // Listeners are added only on a fresh connection, so each run that reopens subscribes
            // exactly once.
            addNotificationListeners();
            return true;
        }
        return false;
    }

    private void addNotificationListeners() {
        // The connector is passed as the handback, but the connection listener ignores it.
        m_connector.addConnectionNotificationListener(m_connectionNotificationListener, null,
                                                      m_connector);

        Set<ObjectName> objectNames = queryConnectionNames();
        for (ObjectName objectName : objectNames) {
            // Each object name is passed as its own handback, so the attribute listener knows
            // which MBean changed without parsing the notification.
            JMXUtils.addNotificationListener(m_connection, objectName, m_objectNotificationListener,
                                             null, objectName);
        }
    }

    private JMXSampleMessage createJMXSample(ObjectName objectName,
                                             AttributeChangeNotification change) {
        // The canonical name gives property keys in a fixed order, so the same MBean always
        // produces the same metric object name.
        final String metricObjectName = objectName.getCanonicalName();
        final String metricAttributeName = change.getAttributeName();
        final Object metricValue = JMXUtils.transformMetricData(change.getNewValue());
        // The notification's own timestamp is used rather than the time of receipt.
        final Date sampleTimestamp = new Date(change.getTimeStamp());

        JMXSampleMessage jmxSample = createJMXSample(metricObjectName, metricAttributeName,
                                                     metricValue, sampleTimestamp);

        jmxSample.addMetricMetadata("attributeType", change.getAttributeType());
        jmxSample.addMetricMetadata("notificationMessage", change.getMessage());
        jmxSample.addMetricMetadata("notificationSequenceNumber", change.getSequenceNumber());
        jmxSample.addMetricMetadata("oldValue",
                                    JMXUtils.transformMetricData(change.getOldValue()));

        jmxSample.addMetricMetadata("userData", JMXUtils.transformMetricData(change.getUserData()));
        return jmxSample;
    }

    /**
     * Listens to the JMX connection notification.
     */
    private NotificationListener m_connectionNotificationListener = new NotificationListener() {

        /**
         * Handles the JMX connection notification. If the connection is closed or lost, re-opens a connection.
         */
        @Override
        public void handleNotification(Notification notification, Object handback) {
            // CLOSED, FAILED and NOTIFS_LOST all lead to a full teardown; other connection
            // notifications such as OPENED are ignored.
            if (JMXConnectionNotification.CLOSED.equals(notification.getType())
                    || JMXConnectionNotification.FAILED.equals(notification.getType())
                    || JMXConnectionNotification.NOTIFS_LOST.equals(notification.getType())) {
                try {
                    // Removes the connection notification listener and object notification listeners.
                    JMXUtils.removeConnectionNotificationListener(m_connector,
                                                                  m_connectionNotificationListener);

                    // Removal uses the object name pattern rather than each subscribed name,
                    // unlike addNotificationListeners, which registers per queried name.
                    JMXUtils.removeNotificationListener(m_connection, m_objectNamePattern,
                                                        m_objectNotificationListener);
                } catch (JMXException e) {
                    final String warningMessage = String.format(
                        "Unable to un-subscribe for notifications due to the following error: %s",
                        ExceptionUtils.getRootCauseMessage(e));
                    m_logger.warn(warningMessage, e);
                }

                // The connection is closed even when unsubscribing failed, so the next run always
                // starts from a clean state.
                closeConnection();

                // Set the flag to re-open a connection.
                m_needToReopenConnection = true;
            }
        }
    };

    /**
     * Listens to the JMX attribute change notification.
     */
    private NotificationListener m_objectNotificationListener = new NotificationListener() {

        /**
         * Handles the JMX attribute change notification. If the notification contains a monitored
         * JMX attribute, then this handler will create a JMXSample and send the sample to the
         * destination.
         */
        @Override
        public void handleNotification(Notification notification, Object handback) {
            // Other notification types from the same MBeans are dropped silently.
            if (!(notification instanceof AttributeChangeNotification)) {
                // The notification is not about changes of JMX attributes.
                return;
            }

            AttributeChangeNotification attributeChangeNotification =
                (AttributeChangeNotification)notification;

            // matches() requires the whole attribute name to fit the regex, not just a substring.
            if (!m_attributeNameRegex.matcher(attributeChangeNotification.getAttributeName())
                     .matches()) {
                // The changed JMX attribute may not be monitored by the JMX monitor.
                return;
            }

            JMXSampleMessage jmxSample =
                createJMXSample((ObjectName)handback, attributeChangeNotification);
            m_healthDataSender.send(jmxSample);
        }
    };
}
