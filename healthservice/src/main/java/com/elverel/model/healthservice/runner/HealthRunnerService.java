/*
 * Exposes health runners as a resource: get, list, has and validate only consult storage or the
 * validator, while create and delete also drive HealthRunnerManager, which runs each runner's
 * start and stop tasks on its own threads. The @PostConstruct step builds the manager with its
 * port range, optionally schedules a HealthRunnerMonitor, then registers and starts every stored
 * runner; the @PreDestroy step stops monitoring, queues a stop for each runner and shuts the
 * manager down. The manager field is set only by that startup step, so no other method may run
 * before it.
 */
package com.elverel.model.healthservice.runner;

import com.elverel.model.healthservice.ValidationResult;
import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.model.healthservice.HealthServiceTaskScheduler;
import com.elverel.model.healthservice.IResourceService;
import com.elverel.serviceinfrastructure.IServiceConfiguration;

import java.util.Collection;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the creation, deletion, validation and retrieval of Health Runners in the Health Service.
 */
@Component
public final class HealthRunnerService implements IResourceService<HealthRunner>
{
    //region Inner Types

    public interface IConfiguration extends IServiceConfiguration
    {
        /**
         * Inclusive or exclusive use of these bounds is decided by PortDetector; each registration
         * draws two ports from this range, one for commands and one for debugging.
         */
        int getHealthRunnerMinPortNumber();
        int getHealthRunnerMaxPortNumber();
        /**
         * Converted once in initialize; HealthRunnerManager.shutdown waits this long for handler
         * threads before interrupting them and killing leftover processes.
         */
        long getShutdownTimeoutInSeconds();
        /**
         * Both timing values are read only when monitoring is enabled.
         */
        long getHealthRunnerMonitoringInitialDelayInSeconds();
        long getHealthRunnerMonitoringIntervalInSeconds();
        boolean isHealthRunnerMonitoringEnabled();
    }
    
    //endregion
    
    //region Fields
    
    private final HealthRunnerStorage m_healthRunnerStorage;
    private final HealthServiceTaskScheduler m_taskScheduler;
    private final IConfigurationProvider<IConfiguration> m_configurationProvider;
    private final IConfigurationProvider<HealthRunnerManager.IConfiguration> m_healthRunnerManagerConfigurationProvider;
    /**
     * Null until initialize runs, and getHealthRunnerManager returns null before then.
     */
    private HealthRunnerManager m_healthRunnerManager;
    /**
     * Both stay null when monitoring is disabled; stopHealthRunnerMonitoring tests the monitor for
     * that case.
     */
    private HealthRunnerMonitor m_healthRunnerMonitor;
    private ScheduledFuture m_scheduledHealthRunnerMonitorTask;
    private Duration m_shutdownTimeout;
    private final Log m_logger = LogFactory.getLog(getClass());
    
    //endregion
    
    //region Ctor
    
    /**
     * Initializes a new instance of the Health Runner Service class.
     */
    @Autowired
    public HealthRunnerService(
        HealthRunnerStorage healthRunnerStorage,
        HealthServiceTaskScheduler taskScheduler,
        IConfigurationProvider<IConfiguration> configurationProvider,
        IConfigurationProvider<HealthRunnerManager.IConfiguration> healthRunnerManagerConfigurationProvider)
    {
        m_healthRunnerStorage = healthRunnerStorage;
        m_taskScheduler = taskScheduler;
        m_configurationProvider = configurationProvider;
        m_healthRunnerManagerConfigurationProvider = healthRunnerManagerConfigurationProvider;
    }
    
    //endregion
    
    //region Lifecycle
    
    @PostConstruct
    void initialize()
    {
        // Values are copied into fields here once, so later changes to the configuration do not
        // reach a running service.
        final IConfiguration configuration = m_configurationProvider.getConfiguration();
        final PortDetector portDetector = new PortDetector(configuration.getHealthRunnerMinPortNumber(), configuration.getHealthRunnerMaxPortNumber());        
        // The manager reads its own timeouts and runtime directory from the second provider inside
        // this constructor.
        m_healthRunnerManager = new HealthRunnerManager(m_healthRunnerStorage, portDetector, m_healthRunnerManagerConfigurationProvider);
        m_shutdownTimeout = Duration.standardSeconds(configuration.getShutdownTimeoutInSeconds());
        
        // A monitor pass that reads a stored runner before startHealthRunners below has registered
        // it logs that runner as not running.
        if (configuration.isHealthRunnerMonitoringEnabled())
        {            
            // Start the Health Runners monitoring.
            final Duration initialDelay = Duration.standardSeconds(configuration.getHealthRunnerMonitoringInitialDelayInSeconds());
            final Duration monitoringInterval = Duration.standardSeconds(configuration.getHealthRunnerMonitoringIntervalInSeconds());
            startHealthRunnerMonitoring(initialDelay, monitoringInterval);
        }
        
        // Start the Health Runners already present in the storage.
        startHealthRunners();                
    }
    
    /**
     * Order matters: the monitor stops first so it no longer reports runners going down, and stop
     * tasks must be queued before the manager shuts down because stopHealthRunner ignores calls
     * afterwards.
     */
    @PreDestroy
    protected void shutDown()
    {
        // Stop the Health Runner Monitor and the Health Runners.
        stopHealthRunnerMonitoring();
        stopHealthRunners();
        
        // Shutdown the Health Runner Manager.
        m_healthRunnerManager.shutdown(m_shutdownTimeout);
    }
    
    //endregion
    
    //region Public Methods

    /**
     * @return The Health Runner Manager.
     */
    public HealthRunnerManager getHealthRunnerManager()
    {
        // Returns null if called before initialize.
        return m_healthRunnerManager;
    }
    
    /**
     * Storage is written first, so if it throws nothing is registered; registerHealthRunner's
     * false result for a name already registered is ignored, and the start task then goes to the
     * existing entry.
     */
    @Override
    public synchronized void create(HealthRunner healthRunner)
    {
        // Persist the Health Runner to the local storage.
        m_healthRunnerStorage.create(healthRunner);
        
        // Register the Health Runner in the Health Runner Manager and start it.        
        m_healthRunnerManager.registerHealthRunner(healthRunner);
        // Only queues a start task on the runner's queue and returns; the process is launched
        // later on the manager's handler thread.
        m_healthRunnerManager.startHealthRunner(healthRunner.getName());
    }
    
    /**
     * The name must still be registered in the manager, or fetching its task queue fails with a
     * NullPointerException before storage is touched; the manager keeps the entry after deletion.
     */
    @Override
    public synchronized void delete(String name)
    {
        // Stop the Health Runner on the Health Runner Manager.
        m_healthRunnerManager.stopHealthRunner(name);
        
        // Delete the Health Runner from the local storage.
        m_healthRunnerStorage.delete(name);
    }

    /**
     * Get, list and has read storage only, without this object's lock, so they show persisted
     * runners whether or not they are running.
     */
    @Override
    public HealthRunner get(String name)
    {
        HealthRunner healthRunner = m_healthRunnerStorage.get(name);
        return healthRunner;
    }

    @Override
    public Collection<HealthRunner> list()
    {
        return m_healthRunnerStorage.list();
    }

    @Override
    public boolean has(String name)    
    {
        return m_healthRunnerStorage.has(name);
    }

    /**
     * Create does not call this, so callers validate before creating.
     */
    @Override
    public ValidationResult validate(HealthRunner healthRunner)
    {
        return HealthRunnerValidator.validate(healthRunner);
    }

    //endregion
    
    //region Private Health Runner Monitoring Methods
    
    private void startHealthRunnerMonitoring(Duration initialDelay, Duration monitoringInterval)
    {
        // The monitor walks storage each pass and looks each name up in the manager.
        m_healthRunnerMonitor = new HealthRunnerMonitor(m_healthRunnerStorage, m_healthRunnerManager);
        
        // Schedule the HealthRunnerMonitor on the HealthServiceTaskScheduler.
        m_scheduledHealthRunnerMonitorTask = 
            m_taskScheduler.scheduleTask(m_healthRunnerMonitor, initialDelay, monitoringInterval);
    }
    
    private void stopHealthRunnerMonitoring()
    {
        if (m_healthRunnerMonitor != null)
        {
            // Setting the flag ends a pass in progress at the next runner, while the cancel below
            // prevents later passes.
            m_healthRunnerMonitor.signalShutdown();
            m_taskScheduler.cancelTask(m_scheduledHealthRunnerMonitorTask);
        }        
    }
    
    //endregion
            
    //region Private Start/Stop Health Runners Methods
    
    private void startHealthRunners()
    {        
        final Collection<HealthRunner> healthRunners = list();
        for (HealthRunner healthRunner : healthRunners)
        {
            // Each runner is handled in its own try block so one bad runner leaves the rest to
            // start.
            try
            {
                // Register the Health Runner with the Health Runner Manager and start the Health Runner. 
                m_healthRunnerManager.registerHealthRunner(healthRunner);
                // Runs even when registration returned false, queuing a start for the entry
                // already registered under that name.
                m_healthRunnerManager.startHealthRunner(healthRunner.getName());
            }
            catch (Exception e)
            {
                final String warningMessage =
                    String.format(
                        "Health Runner: %s failed to get started properly due to the following reason: %s",
                        healthRunner.getName(),
                        ExceptionUtils.getRootCauseMessage(e));
                
                m_logger.warn(warningMessage);
            }
        }
    }
    
    private void stopHealthRunners()
    {
        final Collection<HealthRunner> healthRunners = list();
        for (HealthRunner healthRunner : healthRunners)
        {
            // A stored runner that never got registered makes stopHealthRunner throw; the catch
            // logs it and moves on to the next runner.
            try
            {
                // Stop the Health Runner.
                m_healthRunnerManager.stopHealthRunner(healthRunner.getName());                      
            }
            catch (Exception e)
            {
                final String warningMessage =
                    String.format(
                        "Health Runner: %s failed to get stopped properly due to the following reason: %s",
                        healthRunner.getName(),
                        ExceptionUtils.getRootCauseMessage(e));
                
                m_logger.warn(warningMessage);
            }
        }
    }
    
    //endregion
}
