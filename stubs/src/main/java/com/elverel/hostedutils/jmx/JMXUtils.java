// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.jmx;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX utilities over javax.management. Failures are thrown as JMXException, but for
 * createJMXConnector, which answers null, and destroyJMXConnector, which ignores them.
 */
public final class JMXUtils {

    private static final ObjectName RUNTIME_OBJECT_NAME = createObjectName("java.lang:type=Runtime");

    /**
     * Creates a connector that is not connected yet, or null when none can be made for the URL.
     */
    public static JMXConnector createJMXConnector(JMXServiceURL serviceURL) {
        try {
            return JMXConnectorFactory.newJMXConnector(serviceURL, null);
        } catch (IOException e) {
            return null;
        }
    }

    public static void connectToJMXConnector(JMXConnector connector) {
        try {
            connector.connect();
        } catch (IOException | SecurityException e) {
            throw new JMXException("Failed to connect the JMX connector", e);
        }
    }

    public static MBeanServerConnection getMBeanServerConnection(JMXConnector connector) {
        try {
            return connector.getMBeanServerConnection();
        } catch (IOException e) {
            throw new JMXException("Failed to get the MBean server connection", e);
        }
    }

    public static void destroyJMXConnector(JMXConnector connector) {
        try {
            connector.close();
        } catch (IOException e) {
            // The connector is gone either way.
        }
    }

    public static Set<ObjectName> queryConnectionNames(MBeanServerConnection connection,
                                                       ObjectName objectNamePattern) {
        try {
            return connection.queryNames(objectNamePattern, null);
        } catch (IOException e) {
            throw new JMXException("Failed to query the names: " + objectNamePattern, e);
        }
    }

    /**
     * Gets the host name of the JVM at the other end of the connection, from its runtime name
     * (process id@host name).
     */
    public static String getConnectionHostName(MBeanServerConnection connection) {
        String runtimeName = (String)getConnectionAttribute(connection, RUNTIME_OBJECT_NAME, "Name");
        return runtimeName.substring(runtimeName.indexOf('@') + 1);
    }

    public static MBeanInfo getConnectionMBeanInfo(MBeanServerConnection connection,
                                                   ObjectName objectName) {
        try {
            return connection.getMBeanInfo(objectName);
        } catch (Exception e) {
            throw new JMXException("Failed to get the MBean info of: " + objectName, e);
        }
    }

    public static Object getConnectionAttribute(MBeanServerConnection connection,
                                                ObjectName objectName, String attributeName) {
        try {
            return connection.getAttribute(objectName, attributeName);
        } catch (Exception e) {
            throw new JMXException("Failed to get the attribute: " + attributeName + " of: "
                                   + objectName, e);
        }
    }

    /**
     * Turns open-type data into plain values: composite data into maps, tabular data, arrays and
     * collections into lists; other values are kept as they are.
     */
    public static Object transformMetricData(Object data) {
        if (data instanceof CompositeData) {
            CompositeData compositeData = (CompositeData)data;
            Map<String, Object> map = new HashMap<String, Object>();
            for (String key : compositeData.getCompositeType().keySet()) {
                map.put(key, transformMetricData(compositeData.get(key)));
            }
            return map;
        }
        if (data instanceof TabularData) {
            return transformMetricData(((TabularData)data).values());
        }
        if (data instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Collection<?>)data) {
                list.add(transformMetricData(item));
            }
            return list;
        }
        if (data != null && data.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(data); i++) {
                list.add(transformMetricData(Array.get(data, i)));
            }
            return list;
        }
        return data;
    }

    public static void addNotificationListener(MBeanServerConnection connection,
                                               ObjectName objectName,
                                               NotificationListener listener,
                                               NotificationFilter filter, Object handback) {
        try {
            connection.addNotificationListener(objectName, listener, filter, handback);
        } catch (InstanceNotFoundException | IOException e) {
            throw new JMXException("Failed to add a notification listener to: " + objectName, e);
        }
    }

    public static void removeConnectionNotificationListener(JMXConnector connector,
                                                            NotificationListener listener) {
        try {
            connector.removeConnectionNotificationListener(listener);
        } catch (ListenerNotFoundException e) {
            throw new JMXException("The connection notification listener is not found", e);
        }
    }

    /**
     * Removes the listener from every MBean whose name matches the pattern; MBeans that do not
     * have it are passed over.
     */
    public static void removeNotificationListener(MBeanServerConnection connection,
                                                  ObjectName objectNamePattern,
                                                  NotificationListener listener) {
        for (ObjectName objectName : queryConnectionNames(connection, objectNamePattern)) {
            try {
                connection.removeNotificationListener(objectName, listener);
            } catch (InstanceNotFoundException | ListenerNotFoundException e) {
                // This MBean has gone or never had the listener.
            } catch (IOException e) {
                throw new JMXException("Failed to remove a notification listener from: "
                                       + objectName, e);
            }
        }
    }

    public static ObjectName createObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new JMXException("Malformed object name: " + name, e);
        }
    }

    public static JMXServiceURL createServiceURL(String serviceURL) {
        try {
            return new JMXServiceURL(serviceURL);
        } catch (MalformedURLException e) {
            throw new JMXException("Malformed JMX service URL: " + serviceURL, e);
        }
    }

    private JMXUtils() {
    }
}
