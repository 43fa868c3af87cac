// Stand-in for the maker's performance counter library, which no registry serves.
package com.elverel.health.performancecounter.jmx;

import com.elverel.health.performancecounter.IPerformanceCounterManager;
import com.elverel.health.performancecounter.PerformanceCounter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Publishes each monitored collection of performance counters as an MBean of the platform MBean
 * server, named com.elverel.health:type=PerformanceCounters,name=&lt;collection&gt;, whose
 * read-only long attributes are the counters. An MBean left under that name before is replaced.
 */
public final class JMXMonitoringManager {

    public static final String OBJECT_NAME_FORMAT =
        "com.elverel.health:type=PerformanceCounters,name=%s";

    private final Map<String, Map<String, PerformanceCounter>> m_collections =
        new ConcurrentHashMap<String, Map<String, PerformanceCounter>>();

    private final IPerformanceCounterManager m_performanceCounterManager =
        new IPerformanceCounterManager() {
            @Override
            public void createPerformanceCounterCollection(String collectionName) {
                m_collections.put(collectionName, new ConcurrentHashMap<String, PerformanceCounter>());
            }

            @Override
            public void registerPerformanceCounter(PerformanceCounter counter, String collectionName) {
                m_collections.get(collectionName).put(counter.getName(), counter);
            }

            @Override
            public void startMonitoring(String collectionName) {
                registerMBean(collectionName, m_collections.get(collectionName));
            }
        };

    public IPerformanceCounterManager getPerformanceCounterManager() {
        return m_performanceCounterManager;
    }

    private static void registerMBean(String collectionName, Map<String, PerformanceCounter> counters) {
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName objectName = new ObjectName(String.format(OBJECT_NAME_FORMAT, collectionName));
            if (mbeanServer.isRegistered(objectName)) {
                mbeanServer.unregisterMBean(objectName);
            }
            mbeanServer.registerMBean(new CountersMBean(collectionName, counters), objectName);
        } catch (JMException e) {
            throw new IllegalStateException("Failed to publish the performance counters: "
                                            + collectionName, e);
        }
    }

    /**
     * The counters of one collection as MBean attributes.
     */
    private static final class CountersMBean implements DynamicMBean {

        private final String m_collectionName;

        private final Map<String, PerformanceCounter> m_counters;

        CountersMBean(String collectionName, Map<String, PerformanceCounter> counters) {
            m_collectionName = collectionName;
            m_counters = counters;
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException {
            PerformanceCounter counter = m_counters.get(attribute);
            if (counter == null) {
                throw new AttributeNotFoundException(attribute);
            }
            return counter.getValue();
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList list = new AttributeList();
            for (String attribute : attributes) {
                PerformanceCounter counter = m_counters.get(attribute);
                if (counter != null) {
                    list.add(new Attribute(attribute, counter.getValue()));
                }
            }
            return list;
        }

        @Override
        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException("Performance counters are read-only");
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            throw new UnsupportedOperationException(actionName);
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
            for (PerformanceCounter counter : m_counters.values()) {
                attributes.add(new MBeanAttributeInfo(counter.getName(), "long",
                                                      counter.getDescription(), true, false, false));
            }
            return new MBeanInfo(getClass().getName(), "Performance counters: " + m_collectionName,
                                 attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
        }
    }
}
