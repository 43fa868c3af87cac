package com.elverel.model.healthservice.runner;

import com.elverel.healthrunner.HealthRunnerReport;

import java.util.Collection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Monitors the Health of the registered Health Runners.
 */
public final class HealthRunnerMonitor implements Runnable
{
    //region Fields
    
    private final HealthRunnerStorage m_healthRunnerStorage;
    private final HealthRunnerManager m_healthRunnerManager;    
    /**
     * Volatile because signalShutdown is called from the service's shutdown thread while run
     * executes on a scheduler thread.
     */
    private volatile boolean m_isRunning = true;    
    private final Log m_logger = LogFactory.getLog(getClass());
    
    //endregion
    
    //region Ctor
    
    public HealthRunnerMonitor(HealthRunnerStorage healthRunnerStorage, HealthRunnerManager healthRunnerManager)
    {
        m_healthRunnerStorage = healthRunnerStorage;
        m_healthRunnerManager = healthRunnerManager;
    }
    
    //endregion
    
    //region Interface Implementations
   
    /**
     * Runs and monitors the registered Health Runners.
     */
    @Override
    public void run()
    {
        try
        {
            final Collection<HealthRunner> healthRunners = m_healthRunnerStorage.list();
            for (HealthRunner healthRunner : healthRunners)
            {
                // Checked once per runner, so a shutdown signal stops the pass between two runners
                // rather than during one.
                if (!this.isRunning())
                {
                    break;
                }
                
                monitorHealthRunner(healthRunner.getName());
            }
        }
        catch (Exception e)
        {   
            final String warningMessage =
                String.format(
                    "The Health Runner Monitor failed to execute due to the following error: %s",
                    ExceptionUtils.getRootCauseMessage(e));
            
            m_logger.warn(warningMessage);
        }
    }
    
    //endregion
    
    //region Public Methods
    
    /**
     * Signals the Health Runner Monitor to Shutdown.
     */
    public void signalShutdown()
    {
        m_isRunning = false;
    }

    //endregion
    
    //region Private Methods
    
    private boolean isRunning()
    {
        return m_isRunning;
    }
    
    private void monitorHealthRunner(String healthRunnerName)
    {
        // A runner that is stored but not registered with the manager is reported as not running,
        // and its health is not checked.
        if (!isHealthRunnerRunning(healthRunnerName))
        {
            final String warningMessage = 
                String.format(
                    "The Health Runner Monitor has detected that Health Runner: %s is not running.", healthRunnerName);
            
            m_logger.warn(warningMessage);
            
            return;            
        }
        
        if (!isHealthRunnerHealthy(healthRunnerName))
        {
            final String warningMessage = 
                String.format(
                    "The Health Runner Monitor has detected that Health Runner: %s is unhealthy.", healthRunnerName);
            
            m_logger.warn(warningMessage);
        }
    }
    
    private boolean isHealthRunnerRunning(String healthRunnerName)
    {
        final HealthRunnerInstanceData healthRunnerInstanceData = m_healthRunnerManager.getHealthRunnerInstanceData(healthRunnerName);        
        if (healthRunnerInstanceData == null)
        {
            return false;
        }

        return healthRunnerInstanceData.isRunning();
    }
    
    private boolean isHealthRunnerHealthy(String healthRunnerName)
    {
        final HealthRunnerInstanceData healthRunnerInstanceData = m_healthRunnerManager.getHealthRunnerInstanceData(healthRunnerName);
        // A runner unregistered since the running check has nothing left to check.
        if (healthRunnerInstanceData == null)
        {
            return true;
        }
        
        // If no report can be loaded, for example before the runner has written its first one, the
        // runner counts as healthy.
        final HealthRunnerReport healthRunnerReport = healthRunnerInstanceData.tryLoadHealthRunnerReport();
        if (healthRunnerReport == null)
        {
            return true;
        }
        
        // Calculates the time interval that has passed since the Health Runner last updated its Report.
        final DateTime lastHeartbeatTime = healthRunnerReport.getLastHeartbeatTime();
        final Duration durationSinceLastHeartbeat = new Duration(lastHeartbeatTime, DateTime.now());
        
        final Duration maxTestDurationWithNoHeartbeat = Duration.standardSeconds(healthRunnerReport.getTestMaxDurationWithNoHeartbeatInSeconds());
        
        // The Health Runner is considered to be healthy only if not too much time has passed since its last heartbeat.
        // Otherwise, it is considered dead (because it stopped updating its Report).
        final boolean isHealthy = !durationSinceLastHeartbeat.isLongerThan(maxTestDurationWithNoHeartbeat);
        return isHealthy;
    }
    
    //endregion
}
