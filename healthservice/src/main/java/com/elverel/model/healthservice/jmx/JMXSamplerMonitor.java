/*
 * Each run opens a connection to the MBean server and queries the matching object names. For every
 * attribute whose name fully matches the regex, it reads the value, transforms it, and wraps it in
 * a sample with the object's canonical name and the current time. The whole set is sent in one
 * call and the connection is then closed. Any failure during collection or sending drops that
 * run's batch and logs a warning.
 */
package com.elverel.model.healthservice.jmx;

import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.JMXSampleMessage;
import com.elverel.hostedutils.jmx.JMXUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * JMX Sampler Monitor.
 * This class extends JMX Monitor and provides the functionality for periodically sampling JMX data from a MBean server.
 * The collected data is sent through the health data sender.
 */

public final class JMXSamplerMonitor extends JMXMonitor
{
    public JMXSamplerMonitor(String environmentName, String componentName, JMXServiceURL serviceURL, ObjectName objectNamePattern, Pattern attributeNameRegex, IHealthDataSender healthDataSender)
    {
        super(environmentName, componentName, serviceURL, objectNamePattern, attributeNameRegex, healthDataSender);
    }
    
    /**
     * This is the starting point for the Runnable which collects JMX data from the MBeanServer. 
     */
    @Override
    public void run() 
    {
        // When no connection can be opened, the run sends nothing and skips closeConnection.
        if (!tryOpenConnection())
        {
            return;
        }
        
        try
        {
            Set<JMXSampleMessage> jmxSamples = getJMXSamples();
            m_healthDataSender.send(jmxSamples);
        }
        catch(Exception e)
        {
            // The whole batch is discarded on any error, so a single failing attribute read means
            // no samples are sent for this run. Only the root cause message is logged.
            String warningMessage = String.format("The JMX Sampler Monitor failed to collect the JMX data due to the following error: %s", ExceptionUtils.getRootCauseMessage(e));
            m_logger.warn(warningMessage);
        }
        finally
        {
            // Runs after both success and failure, so each opened connection is closed before the
            // next scheduled run.
            closeConnection();
        }
    }

    private Set<JMXSampleMessage> getJMXSamples()
    {
        Set<JMXSampleMessage> jmxSamples = new HashSet<JMXSampleMessage>();

        Set<ObjectName> objectNames = queryConnectionNames();
        
        for (ObjectName objectName : objectNames)
        {
            MBeanInfo mbeanInfo = JMXUtils.getConnectionMBeanInfo(m_connection, objectName);

            for (MBeanAttributeInfo attributeInfo : mbeanInfo.getAttributes())
            {
                String attributeName = attributeInfo.getName();

                // matches() requires the whole name to match. "Heap" does not match
                // "HeapMemoryUsage", but "Heap.*" does.
                if (m_attributeNameRegex.matcher(attributeName).matches())
                {
                    JMXSampleMessage jmxSample = createJMXSample(objectName, attributeName);
                    jmxSamples.add(jmxSample);
                }
            }
        }

        return jmxSamples;
    }

    private JMXSampleMessage createJMXSample(ObjectName objectName, String attributeName)
    {
        // Each matching attribute is read with its own call on the connection.
        Object metricValue = JMXUtils.getConnectionAttribute(m_connection, objectName, attributeName);
        metricValue = JMXUtils.transformMetricData(metricValue);
        
        // A new Date is taken per sample, so samples from one run can carry slightly different
        // timestamps.
        JMXSampleMessage jmxSample = createJMXSample(objectName.getCanonicalName(), attributeName, metricValue, new Date());
        return jmxSample;
    }
}
