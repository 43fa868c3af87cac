package com.elverel.model.healthservice.runner;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.serviceinfrastructure.IServiceConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Duration;

/**
 * 
 * The Health Runner Manager holds all the Health Runners together.
 * It manages the running instances of all the registered Health Runners.
 * It starts and stops the Health Runners.
 * 
 */
public final class HealthRunnerManager 
{
    //region Inner Types

    public interface IConfiguration extends IServiceConfiguration
    {
        String getJavaRuntimeEnvironmentDirectory();
        long getStartHealthRunnerTimeoutInSeconds();
        long getStartHealthRunnerCheckIntervalTimeInSeconds();
        long getStopHealthRunnerTimeoutInSeconds();
        long getStopHealthRunnerCheckIntervalTimeInSeconds();
    }    
    
    //endregion
    
    //region Fields
    
    private final ExecutorService m_executorService = Executors.newCachedThreadPool();
    private final HealthRunnerStorage m_healthRunnerStorage;
    private final String m_javaRuntimeEnvironmentDirectory;    
    private final PortDetector m_portDetector;    
    private final IConfigurationProvider<IConfiguration> m_configurationProvider;    
    private final Duration m_startHealthRunnerTimeout;
    private final Duration m_startHealthRunnerCheckIntervalTime;
    private final Duration m_stopHealthRunnerTimeout;
    private final Duration m_stopHealthRunnerCheckIntervalTime;    
    private  Map<String,HealthRunnerInstanceData> m_healthRunnersInstanceData = Maps.newHashMap();  
    private boolean m_isRunning = true;    
    private final Log m_logger = LogFactory.getLog(getClass());

    //endregion

    //region Ctor
    
    public HealthRunnerManager(
        HealthRunnerStorage healthRunnerStorage,
        PortDetector portDetector,
        IConfigurationProvider<IConfiguration> configurationProvider)
    {
        m_healthRunnerStorage = healthRunnerStorage;
        m_portDetector = portDetector;
        m_configurationProvider = configurationProvider;
        
        final IConfiguration configuration = m_configurationProvider.getConfiguration();
        m_javaRuntimeEnvironmentDirectory = configuration.getJavaRuntimeEnvironmentDirectory();
        m_startHealthRunnerTimeout = Duration.standardSeconds(configuration.getStartHealthRunnerTimeoutInSeconds());
        m_startHealthRunnerCheckIntervalTime = Duration.standardSeconds(configuration.getStartHealthRunnerCheckIntervalTimeInSeconds());
        m_stopHealthRunnerTimeout = Duration.standardSeconds(configuration.getStopHealthRunnerTimeoutInSeconds());
        m_stopHealthRunnerCheckIntervalTime = Duration.standardSeconds(configuration.getStopHealthRunnerCheckIntervalTimeInSeconds());
    }
    
    //endregion
    
    //region Public Methods
        
    /**
     * Shuts down the Health Runner Manager.
     */
    public synchronized void shutdown(Duration timeout)
    {
        // Cleared before anything else so that registerHealthRunner, startHealthRunner and
        // stopHealthRunner turn into no-ops from here on.
        m_isRunning = false;        
        // Shutting the executor down first stops it accepting new tasks handlers, while those
        // already submitted keep running until they see the shutdown signal below.
        m_executorService.shutdown();
                
        // Signal the Health Runner Tasks to Shutdown.
        Collection<HealthRunnerInstanceData> healthRunnersInstanceData = getHealthRunnersInstanceData();
        // Each tasks handler runs on a pooled thread and only leaves its loop once signalled, so
        // awaitTermination below cannot finish until every handler has been told to stop.
        for (HealthRunnerInstanceData healthRunnerInstanceData : healthRunnersInstanceData)
        {
            HealthRunnerTasksHandler healthRunnerTasksHandler = healthRunnerInstanceData.getHealthRunnerTasksHandler();
            healthRunnerTasksHandler.signalShutdown();
        }
                
        try
        {
            // When the timeout elapses, the remaining handler threads are interrupted, and the code
            // moves on to killing whatever processes are still alive.
            if (!m_executorService.awaitTermination(timeout.getStandardSeconds(), TimeUnit.SECONDS))
            {
                m_executorService.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            final String warningMessage = String.format(
                "The Executor Service of the Health Runner Manager failed to shutdown after %d seconds due to the following cause: %s",
                timeout.getStandardSeconds(),
                Throwables.getRootCause(e));
            
            m_logger.warn(warningMessage);
            
            // Reached when this thread is interrupted while waiting; the remaining handler threads
            // are then interrupted as well, and the interrupt is kept for the caller.
            m_executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Runs on every path out of the wait, so any runner process that survived the stop tasks
        // is killed before shutdown returns.
        killRemainingHealthRunnersIfRunning();        
    }
    
    /**
     * @return Whether the Health Runner Manager is running.
     */
    public synchronized boolean isRunning()
    {
        return m_isRunning;
    }
    
    /**
     * @return Whether the Health Runner Manager has shutdown.
     */
    public synchronized boolean isShutdown()
    {
        return !isRunning();
    }
    
    /**
     * Registers the given Health Runner with the Health Runner Manager.
     * If the Health Runner Manager has already been shutdown or it has been already registered, does nothing and returns false, otherwise returns true.
     * @param healthRunner
     * @return Whether the Health Runner has been registered.
     */
    public synchronized boolean registerHealthRunner(HealthRunner healthRunner)
    {
        // Without this check a handler would be submitted to an executor that is already shut
        // down, which throws RejectedExecutionException.
        if (isShutdown())
        {
            return false;
        }
        
        final String healthRunnerName = healthRunner.getName();
        // Names are unique keys, so a second registration under the same name returns false and
        // does not replace the running instance data or its ports.
        if (hasHealthRunnerInstanceData(healthRunnerName))
        {
            return false;
        }
        
        // Create the Health Runner Instance Data.
        final HealthRunnerInstanceData healthRunnerInstanceData = new HealthRunnerInstanceData(healthRunner);
        
        // Create the Health Runner Executor.
        final IHealthRunnerExecutor healthRunnerExecutor = new HealthRunnerApplicationExecutor(healthRunnerInstanceData, m_javaRuntimeEnvironmentDirectory);
        // The executor is given the instance data itself and is attached before the paths and
        // ports are set, so it has to read those values later rather than when it is constructed.
        healthRunnerInstanceData.setHealthRunnerExecutor(healthRunnerExecutor);
        
        // Set the paths of the Health Runner's report file and Log4j file.
        final String healthRunnerReportFilePath = m_healthRunnerStorage.calculateHealthRunnerReportFilePath(healthRunner.getName(), healthRunner.getType());
        final String healthRunnerLog4jFilePath = m_healthRunnerStorage.calculateHealthRunnerLog4jFilePath(healthRunner.getName(), healthRunner.getType());
        healthRunnerInstanceData.setReportFilePath(healthRunnerReportFilePath);
        healthRunnerInstanceData.setLog4jFilePath(healthRunnerLog4jFilePath);
        
        // Set the ports of the Health Runner.
        healthRunnerInstanceData.setCommandPort(m_portDetector.findAvailablePort());
        healthRunnerInstanceData.setDebugPort(m_portDetector.findAvailablePort());        
        
        // Create the Health Runner tasks handler.
        final HealthRunnerTasksHandler healthRunnerTasksHandler =
            new HealthRunnerTasksHandler(healthRunnerName, healthRunnerInstanceData.getHealthRunnerTasks());
        // The handler must be stored before it runs, because shutdown finds it again through the
        // instance data in order to signal it.
        healthRunnerInstanceData.setHealthRunnerTasksHandler(healthRunnerTasksHandler);
        
        // Register the Health Runner.
        m_healthRunnersInstanceData.put(healthRunnerName, healthRunnerInstanceData);
                
        // Execute the Health Runner's tasks handler on the Executor Service.
        m_executorService.execute(healthRunnerTasksHandler);
        
        return true;
    }
    
    /**
     * @param healthRunnerName
     * @return The Health Runner Instance Data.
     */
    public synchronized HealthRunnerInstanceData getHealthRunnerInstanceData(String healthRunnerName)
    {
        // Returns null for a name that was never registered; callers such as startHealthRunner and
        // stopHealthRunner do not check for this.
        return m_healthRunnersInstanceData.get(healthRunnerName);
    }
    
    /**
     * @return A collection of all the registered Health Runner Instance Data.
     */
    public synchronized Collection<HealthRunnerInstanceData> getHealthRunnersInstanceData()
    {
        // This is the map's live values view, not a copy; iterating it outside this lock while
        // another thread registers a runner can throw ConcurrentModificationException.
        return m_healthRunnersInstanceData.values();
    }
    
    /**
     * @param healthRunnerName
     * @return Whether Health Runner Instance Data exist for the given Health Runner.
     */
    public synchronized boolean hasHealthRunnerInstanceData(String healthRunnerName)
    {        
        return m_healthRunnersInstanceData.containsKey(healthRunnerName);
    }
    
    /**
     * Starts the Health Runner.
     * Does nothing if the Health Runner Manager has been shutdown.
     * @param healthRunnerName
     */
    public synchronized void startHealthRunner(String healthRunnerName)
    {
        if (isShutdown())
        {
            return;
        }
        
        // An unknown name gives null here, which then fails inside addHealthRunnerTask when its
        // task queue is read.
        final HealthRunnerInstanceData healthRunnerInstanceData = m_healthRunnersInstanceData.get(healthRunnerName);
        
        // Create the Start Health Runner Handler.
        final StartHealthRunnerHandler startHealthRunnerHandler = 
            new StartHealthRunnerHandler(
                healthRunnerInstanceData,
                m_startHealthRunnerTimeout,
                m_startHealthRunnerCheckIntervalTime);        
        
        // Add the Start Health Runner Handler to the Health Runner's tasks.
        addHealthRunnerTask(healthRunnerInstanceData, startHealthRunnerHandler);        
    }
        
    /**
     * Stops the Health Runner.
     * Does nothing if the Health Runner Manager has been shutdown.
     * @param healthRunnerName
     */
    public synchronized void stopHealthRunner(String healthRunnerName)
    {        
        if (isShutdown())
        {
            return;
        }
        
        final HealthRunnerInstanceData healthRunnerInstanceData = m_healthRunnersInstanceData.get(healthRunnerName);
        
        // Create the Stop Health Runner Handler.
        final StopHealthRunnerHandler stopHealthRunnerHandler = 
            new StopHealthRunnerHandler(
                healthRunnerInstanceData,
                m_stopHealthRunnerTimeout,
                m_stopHealthRunnerCheckIntervalTime);        
        
        // Add the Stop Health Runner Handler to the Health Runner's tasks.
        addHealthRunnerTask(healthRunnerInstanceData, stopHealthRunnerHandler);
    }

    //endregion
    
    //region Private Methods
    
    /**
     * Adds a task to the Health Runner's tasks queue.
     */
    private void addHealthRunnerTask(HealthRunnerInstanceData healthRunnerInstanceData, Runnable healthRunnerTask)
    {
        final BlockingQueue<Runnable> healthRunnerTasks = healthRunnerInstanceData.getHealthRunnerTasks();
        // The return value of offer is ignored, so on a bounded queue that is full the task would
        // be dropped without any message.
        healthRunnerTasks.offer(healthRunnerTask);        
    }    
        
    /**
     * This method kills all the Health Runners that are running and for some reason have remained unstopped.
     */
    private void killRemainingHealthRunnersIfRunning()
    {
        Collection<HealthRunnerInstanceData> healthRunnersInstanceData = getHealthRunnersInstanceData();
        for (HealthRunnerInstanceData healthRunnerInstanceData : healthRunnersInstanceData)
        {
            // Runners that report they are not running are left alone, so kill is only issued to
            // processes still alive after the wait.
            if (!healthRunnerInstanceData.isRunning())
            {
                continue;
            }
                        
            final String warningMessage =
                String.format("The Health Service has detected a remaining Health Runner: %s with process id: %d, trying to kill it...",
                healthRunnerInstanceData.getName(),
                healthRunnerInstanceData.getProcessId());
            
            m_logger.warn(warningMessage);
            
            final IHealthRunnerExecutor healthRunnerExecutor = healthRunnerInstanceData.getHealthRunnerExecutor();
            healthRunnerExecutor.kill();            
        }
    }
    
    //endregion
}
