/*
 * Keeps the stored JMX resources and their scheduled monitor tasks in step. At startup it builds
 * one health data sender from configuration and tries to schedule monitoring for every stored
 * resource. Create stores and then schedules, delete cancels and then removes from storage, and
 * shutdown cancels every task before shutting the sender. Each resource becomes one monitor per
 * object name pattern and attribute regex, run at the resource's interval. The resulting futures
 * are kept under the resource name so they can be cancelled; read calls go straight to storage.
 */
package com.elverel.model.healthservice.jmx;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.elverel.healthcore.HealthException;
import com.elverel.model.healthservice.ValidationResult;
import com.elverel.healthdata.HealthDataMessageQueueSender;
import com.elverel.healthdata.IHealthDataSender;
import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.hostedutils.jmx.JMXUtils;
import com.elverel.model.healthservice.HealthServiceTaskScheduler;
import com.elverel.model.healthservice.IResourceService;
import com.elverel.serviceinfrastructure.IServiceConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JMX Resource Service provides interface for creating/retrieving/deleting JMX Resources.
 * While also enabling the monitoring of JMX data coming from a running MBean server.
 */

@Component
public final class JMXResourceService implements IResourceService<JMXResource>
{
    private final JMXResourceStorage m_jmxResourceStorage;
    private final HealthServiceTaskScheduler m_taskScheduler;
    private final IConfigurationProvider<IConfiguration> m_configurationProvider;
    /**
     * Not final because it is built in initialize, after construction; every monitor created later
     * sends through this one instance.
     */
    private IHealthDataSender m_healthDataSender;

    /**
     * Maps each resource name to every task scheduled for it, one per (object name pattern,
     * attribute regex) pair. ArrayListMultimap is not thread-safe; create, delete and shutDown are
     * synchronized, while the bulk start runs from initialize, before any request.
     */
    private Multimap<String, ScheduledFuture> m_jmxResourceNameToScheduledMonitorTasks = ArrayListMultimap.create();

    private final Log m_logger = LogFactory.getLog(this.getClass());
    
    @Autowired
    public JMXResourceService(JMXResourceStorage jmxResourceStorage, HealthServiceTaskScheduler taskScheduler, IConfigurationProvider<IConfiguration> configurationProvider)
    {
        m_jmxResourceStorage = jmxResourceStorage;
        m_taskScheduler = taskScheduler;
        m_configurationProvider = configurationProvider;
    }
    
    @PostConstruct
    void initialize()
    {
        IConfiguration configuration = m_configurationProvider.getConfiguration();
        // Must run before startJMXMonitoring, because each monitor is handed this sender when it
        // is created.
        m_healthDataSender = HealthDataMessageQueueSender.newInstance(configuration.getJmxMessageQueueConfiguration());
        
        startJMXMonitoring();
    }

    @PreDestroy
    protected synchronized void shutDown()
    {
        // Tasks are cancelled first, and only then is the sender they send through shut down.
        stopJMXMonitoring();
        m_healthDataSender.shutdown();
    }

    @Override
    public synchronized void create(JMXResource jmxResource) 
    {
        // Storage is written before scheduling. If scheduling throws partway, the resource stays
        // stored, and any tasks already scheduled stay registered under its name.
        m_jmxResourceStorage.create(jmxResource); 
        
        startJMXMonitoring(jmxResource);
        
        String informationMessage = String.format("The JMX resource: %s was created successfully", jmxResource.getName());
        m_logger.info(informationMessage);
    }

    @Override
    public synchronized void delete(String name)
    {
        // Cancelling first keeps no task running for a resource that is no longer stored. For a
        // name with no tasks, Multimap.get yields an empty collection, so nothing is cancelled.
        stopJMXMonitoring(name);
        
        m_jmxResourceStorage.delete(name);
        
        String informationMessage = String.format("The JMX resource: %s was deleted successfully", name);
        m_logger.info(informationMessage);
    }

    @Override
    public JMXResource get(String name)
    {
        JMXResource jmxResource = m_jmxResourceStorage.get(name);
        
        return jmxResource;
    }

    @Override
    public Collection<JMXResource> list()
    {
        return m_jmxResourceStorage.list();
    }
    
    @Override
    public boolean has(String name)
    {
        return m_jmxResourceStorage.has(name);
    }

    @Override
    public ValidationResult validate(JMXResource jmxResource)
    {
        return JMXResourceValidator.validate(jmxResource);
    }

    /**
     * Only HealthException is caught, logged and skipped, so one bad resource does not stop the
     * rest. Any other exception, such as an invalid regex from Pattern.compile, propagates out of
     * initialize.
     */
    private void startJMXMonitoring()
    {
        Collection<JMXResource> jmxResources = m_jmxResourceStorage.list();

        for (JMXResource jmxResource : jmxResources)
        {
            try
            {
                startJMXMonitoring(jmxResource);
            }
            catch(HealthException e)
            {
                String warningMessage = String.format("Failed to schedule JMX monitoring for resource: %s due to the following error: %s", jmxResource.getName(), e.getMessage());
                m_logger.warn(warningMessage);
            }
        }
    }

    private void stopJMXMonitoring()
    {
        // values() is a view over all tasks of all resources. The multimap itself is not cleared
        // here.
        Collection<ScheduledFuture> scheduledMonitorTasks = m_jmxResourceNameToScheduledMonitorTasks.values();
        m_taskScheduler.cancelTasks(scheduledMonitorTasks, false);
    }

    /**
     * Example: a map with "java.lang:type=Memory" holding {"Heap.*", "NonHeap.*"} and
     * "java.lang:type=Threading" holding {"ThreadCount"} schedules three tasks, all stored under
     * the resource's name.
     */
    private void startJMXMonitoring(JMXResource jmxResource)
    {
        Map<String, Set<String>> objectNamePatternToAttributeRegexMap = jmxResource.getObjectNamePatternToAttributeRegexMap();
        
        for (String objectNameEntry : objectNamePatternToAttributeRegexMap.keySet())
        {
            ObjectName objectNamePattern = JMXUtils.createObjectName(objectNameEntry);
            
            for (String attributeRegexEntry : objectNamePatternToAttributeRegexMap.get(objectNameEntry))
            {
                // The service URL is parsed again for each pair from the same string, while the
                // object name is built once per key.
                JMXServiceURL jmxServiceURL = JMXUtils.createServiceURL(jmxResource.getServiceURL());
                Pattern attributeNameRegex = Pattern.compile(attributeRegexEntry);

                scheduleJMXMonitoring(jmxResource, jmxServiceURL, objectNamePattern, attributeNameRegex);
            }
        }
    }

    private void scheduleJMXMonitoring(JMXResource jmxResource, JMXServiceURL jmxServiceURL, ObjectName objectNamePattern, Pattern attributeNameRegex)
    {
        // The monitor class comes from the resource's monitoring type. The environment name is
        // read from configuration on each call.
        JMXMonitor jmxMonitor = jmxResource.getMonitoringType().createMonitor(m_configurationProvider.getConfiguration().getEnvironmentName(), jmxResource.getComponentName(), jmxServiceURL, objectNamePattern, attributeNameRegex, m_healthDataSender);
        // The interval is in whole seconds; for example, 30 becomes a 30-second Duration.
        ScheduledFuture scheduledJMXMonitorTask = m_taskScheduler.scheduleTask(jmxMonitor, Duration.standardSeconds(jmxResource.getMonitoringIntervalInSeconds()));

        m_jmxResourceNameToScheduledMonitorTasks.put(jmxResource.getName(), scheduledJMXMonitorTask);
    }

    private void stopJMXMonitoring(String name)
    {
        // get returns a live view of the name's tasks. It must be cancelled before removeAll,
        // which empties that view.
        Collection<ScheduledFuture> scheduledMonitorTasks = m_jmxResourceNameToScheduledMonitorTasks.get(name);
        m_taskScheduler.cancelTasks(scheduledMonitorTasks, false);
        
        m_jmxResourceNameToScheduledMonitorTasks.removeAll(name);
    }
    
    /**
     * JMX Resource Service Configuration Settings
     */
    
    public interface IConfiguration extends IServiceConfiguration
    {
        /**
         * Used by initialize to build the sender that all monitors share.
         */
        MessageQueueConfiguration getJmxMessageQueueConfiguration();
    }
}
