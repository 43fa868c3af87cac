package com.elverel.model.healthservice.runner;

import com.elverel.hostedutils.ThreadHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Class encapsulating the stop logic of a Health Runner instance.
 * This is the Runnable for the thread associated with each Health Runner.
 */
public final class StopHealthRunnerHandler
    implements Runnable
{
    private final HealthRunnerInstanceData m_healthRunnerInstanceData;
    private final Log m_logger;
    private final Duration m_stopHealthRunnerTimeout;
    private final Duration m_stopHealthRunnerCheckIntervalTime;

    /**
     * Creates an instance of stop health runner handler, managing the stop of a health runner
     *   instance.
     * @param healthRunnerInstanceData
     *            Health Runner instance.
     * @param stopHealthRunnerTimeout
     *            Health Runner stop timeout period.
     * @param stopHealthRunnerCheckIntervalTime
     *            The time interval the stop health runner handler thread sleeps to check if the
     *            Health Runner thread has stopped.             
     */
    public StopHealthRunnerHandler(
        final HealthRunnerInstanceData healthRunnerInstanceData,
        final Duration stopHealthRunnerTimeout,
        final Duration stopHealthRunnerCheckIntervalTime) 
    {
        m_logger = LogFactory.getLog(getClass());

        m_healthRunnerInstanceData = healthRunnerInstanceData;
        m_stopHealthRunnerTimeout = stopHealthRunnerTimeout;
        m_stopHealthRunnerCheckIntervalTime = stopHealthRunnerCheckIntervalTime;
    }

    @Override
    public void run()
    {
        m_logger.debug("The StopHealthRunnerHandler is invoked.");  
       
        // Meant to run on its own thread, since it can block for the whole stop timeout.
        stopHealthRunner();
    }

    /**
     * Stops the Health Runner.
     */
    private void stopHealthRunner()
    {
        // Nothing to do if the Health Runner is not running.
        if (!m_healthRunnerInstanceData.getHealthRunnerExecutor().isRunning())
        {
            // Returns without deleting the report, so a stop on an idle runner leaves any existing
            // report in place.
            return;
        }

        String informationMessage = String.format(
            "Trying to stop Health Runner: %s",
            m_healthRunnerInstanceData.getName());

        m_logger.info(informationMessage);

        // Trigger the stop of the Health Runner
        m_healthRunnerInstanceData.getHealthRunnerExecutor().stop();
        
        // Check if the Health Runner stopped within the configured timeout
        boolean success = waitForHealthRunnerToStop(m_stopHealthRunnerTimeout,
                m_stopHealthRunnerCheckIntervalTime);
        
        if (success)
        {
            informationMessage = String.format(
                "Health Runner: %s stopped gracefully within the configured timeout of %d seconds.",
                m_healthRunnerInstanceData.getName(), 
                m_stopHealthRunnerTimeout.getStandardSeconds());
            
            m_logger.info(informationMessage);
            
        }
        else
        {
            // Kill the Health Runner process due to failure to stop gracefully within 
            // the configured timeout
            m_healthRunnerInstanceData.getHealthRunnerExecutor().kill();
            
            String warningMessage = String.format(
                "Health Runner: %s failed to get stopped gracefully within the configured "
                + "timeout of %d seconds, and got terminated by using the kill command.",
                m_healthRunnerInstanceData.getName(),
                m_stopHealthRunnerTimeout.getStandardSeconds());

            m_logger.warn(warningMessage);         
        }

        // Runs after both graceful and forced stops, so the report is always removed once stop
        // goes ahead.
        m_healthRunnerInstanceData.deleteHealthRunnerReport();
    }

    /**
     * Waits for the Health Runner to stop.
     * 
     * @param timeout
     *            Health Runner stop process timeout period
     * @param stopHealthRunnerCheckIntervalTime
     *            The time interval the stop health runner handler thread sleeps before
     *               checking again if the Health Runner thread has stopped.      
     *               
     * @return  whether or not the Health Runner stopped in time
     */
    private boolean waitForHealthRunnerToStop(
        final Duration timeout,
        final Duration stopHealthRunnerCheckIntervalTime)
    {
        boolean success = false;

        final DateTime startTime = DateTime.now();
        Duration elapsedTime = Duration.ZERO;

        // A zero timeout skips the loop, so stop counts as failed and the process is killed.
        while (elapsedTime.isShorterThan(timeout))
        {
            // Check if the Health Runner has finished
            if (!m_healthRunnerInstanceData.getHealthRunnerExecutor().isRunning())
            {
                success = true;
                break;
            }

            // Sleep for a given amount of time before restarting the loop.
            ThreadHelper.sleepInSeconds(stopHealthRunnerCheckIntervalTime.getStandardSeconds());

            // Wall-clock elapsed time; with a 10-second timeout and a 3-second interval, checks
            // happen at about 0, 3, 6 and 9 seconds, and the loop ends near 12.
            elapsedTime = new Duration(startTime, DateTime.now());
        }

        return success;
    }
}
