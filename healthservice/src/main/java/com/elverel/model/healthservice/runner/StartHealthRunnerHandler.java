package com.elverel.model.healthservice.runner;

import com.elverel.hostedutils.ThreadHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Class encapsulating the start logic of a Health Runner instance.
 * This is the Runnable for the thread associated with each Health Runner.
 */
public final class StartHealthRunnerHandler
    implements Runnable
{
    private final HealthRunnerInstanceData m_healthRunnerInstanceData;
    private final Log m_logger;
    private final Duration m_startHealthRunnerTimeout;
    private final Duration m_startHealthRunnerCheckIntervalTime;

    /**
     * Creates an instance of start health runner handler, managing the start of a health runner
     *  instance.
     * @param healthRunnerInstanceData
     *            Health Runner instance.
     * @param startHealthRunnerTimeout
     *            Health Runner start up timeout period.
     * @param startHealthRunnerCheckIntervalTime
     *            The time interval the start health runner handler thread sleeps to check if the
     *                Health Runner thread has started.          
     */
    public StartHealthRunnerHandler(
        final HealthRunnerInstanceData healthRunnerInstanceData,
        final Duration startHealthRunnerTimeout,
        final Duration startHealthRunnerCheckIntervalTime)
    {
        m_logger = LogFactory.getLog(getClass());

        m_healthRunnerInstanceData = healthRunnerInstanceData;
        m_startHealthRunnerTimeout = startHealthRunnerTimeout;
        m_startHealthRunnerCheckIntervalTime = startHealthRunnerCheckIntervalTime;
    }

    @Override
    public void run()
    {
        m_logger.debug("The StartHealthRunnerHandler is invoked.");  
       
        // Meant to run on its own thread, since it can block for the whole start timeout.
        startHealthRunner();
    }

    /**
     * Starts the Health Runner.
     */
    private void startHealthRunner()
    {
        // Nothing to do if the Health Runner is already running.
        if (m_healthRunnerInstanceData.getHealthRunnerExecutor().isRunning())
        {
            // Returns without deleting the report or logging, so a redundant start request leaves
            // the running instance untouched.
            return;
        }

        String informationMessage = String.format(
            "Trying to start Health Runner: %s",
            m_healthRunnerInstanceData.getName());

        m_logger.info(informationMessage);

        // Remove the old Health Runner report before trying to start the Health Runner.
        m_healthRunnerInstanceData.deleteHealthRunnerReport();
        
        // Trigger the start of the Health Runner
        m_healthRunnerInstanceData.getHealthRunnerExecutor().start();
        
        // Check if the Health Runner has finished the startup process within the configured timeout
        boolean success = waitForHealthRunnerToStart(m_startHealthRunnerTimeout,
                m_startHealthRunnerCheckIntervalTime);
        
        if (success)
        {
            informationMessage = String.format(
                "Health Runner: %s was started successfully within the configured timeout of %d seconds.",         
                m_healthRunnerInstanceData.getName(), 
                m_startHealthRunnerTimeout.getStandardSeconds());
                
            m_logger.info(informationMessage);
        }
        else
        {
            // Kill the Health Runner process due to failure to get started within 
            // the configured timeout
            m_healthRunnerInstanceData.getHealthRunnerExecutor().kill();
            
            String warningMessage = String.format(
                "Health Runner: %s failed to get started properly within the configured "
                + "timeout of %d seconds, and got terminated by using the kill command.",
                m_healthRunnerInstanceData.getName(),
                m_startHealthRunnerTimeout.getStandardSeconds());

            m_logger.warn(warningMessage);
        }
    }

    /**
     * Waits for the Health Runner to start.
     * 
     * @param timeout
     *            Health Runner startup process timeout period
     * @param startHealthRunnerCheckIntervalTime
     *            The time interval the start health runner handler thread sleeps before
     *                rechecking if the Health Runner thread has started.       
     *                
     * @return whether or not the Health Runner started in time
     */
    private boolean waitForHealthRunnerToStart(
        final Duration timeout,
        final Duration startHealthRunnerCheckIntervalTime)
    {
        boolean success = false;

        final DateTime startTime = DateTime.now();
        Duration elapsedTime = Duration.ZERO;

        // If the timeout is zero the loop never runs and start counts as failed, which leads to a
        // kill.
        while (elapsedTime.isShorterThan(timeout))
        {
            // Check if the Health Runner has finished startup.
            if (m_healthRunnerInstanceData.getHealthRunnerExecutor().isRunning())
            {
                success = true;
                break;
            }

            // Sleep for a given amount of time before restarting the loop.
            ThreadHelper.sleepInSeconds(startHealthRunnerCheckIntervalTime.getStandardSeconds());

            // Elapsed time is measured from the wall clock rather than by counting sleeps, so slow
            // isRunning calls count toward the timeout; the last check can come up to one interval
            // after the timeout.
            elapsedTime = new Duration(startTime, DateTime.now());
        }

        return success;
    }
}
