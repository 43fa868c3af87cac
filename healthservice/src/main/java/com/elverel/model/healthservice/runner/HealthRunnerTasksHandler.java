package com.elverel.model.healthservice.runner;

import com.elverel.hostedutils.ThreadHelper;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class encapsulating the tasks handler logic of a Health Runner instance.
 * This is the Runnable for the tasks handler thread associated with each Health Runner.
 */
public final class HealthRunnerTasksHandler
    implements Runnable
{
    // The time interval the Health Runner tasks handler thread sleeps to check for tasks
    // periodically if the Health Runner thread is still running.
    private final static long HEALTH_RUNNER_CHECK_TASK_INTERVAL_TIME_IN_SECONDS = 1;

    private final String m_healthRunnerName;
    private final Log m_logger;
    /**
     * Shared with the producers that submit tasks; only this handler removes tasks from it.
     */
    private final BlockingQueue<Runnable> m_healthRunnerTasks;
    /**
     * Written by signalShutdown on another thread and read by the loop in run(), so it is volatile
     * to make the change visible without locking.
     */
    private volatile boolean m_isRunning = true;

    /**
     * Creates an instance of health runner tasks handler.
     * @param healthRunnerName
     *            Name of the health runner.
     * @param healthRunnerTasks
     *            A thread safe queue of tasks that are submitted for the health runner.
     */
    public HealthRunnerTasksHandler(
        final String healthRunnerName,
        final BlockingQueue<Runnable> healthRunnerTasks)
    {
        m_logger = LogFactory.getLog(getClass());

        m_healthRunnerName = healthRunnerName;
        m_healthRunnerTasks = healthRunnerTasks;
    }

    /**
     * After signalShutdown the loop still drains every queued task, sleeping one second after
     * each, so shutdown takes at least as many seconds as tasks remain.
     */
    @Override
    public void run()
    {
        m_logger.debug("The HealthRunnerTasksHandler thread is invoked.");

        try
        {
            // Fetch tasks from the health runner tasks queue.
            // The tasks handler will continue to run even if the shutdown signal is
            // triggered as long as the tasks queue is not empty.
            while (isRunning() || !m_healthRunnerTasks.isEmpty())
            {
                // A failing task is caught here so the loop keeps going and later tasks still run.
                try
                {
                    // Remove a task from the queue. This won't block, if the queue is empty.
                    Runnable healthRunnerTask = m_healthRunnerTasks.poll();

                    // The queue may have been empty, in which case there is nothing to run.
                    if (healthRunnerTask != null)
                    {
                        // Tasks run one at a time on this thread, so a long task delays every task
                        // queued behind it.
                        healthRunnerTask.run();
                    }
                }
                catch (Exception e)
                {
                    String warningMessage = String.format(
                        "The HealthRunnerTasksHandler of Health Runner: %s failed "
                        + "to execute the task due to the following error: %s",
                        m_healthRunnerName,
                        ExceptionUtils.getRootCauseMessage(e));

                    m_logger.warn(warningMessage);
                }

                // Sleep for a given amount of time before restarting the loop.
                ThreadHelper.sleepInSeconds(HealthRunnerTasksHandler.HEALTH_RUNNER_CHECK_TASK_INTERVAL_TIME_IN_SECONDS);
            }
        }
        catch (Exception e)
        {
            // Reached only if something outside a single task throws, such as the sleep; the
            // thread then ends and queued tasks stay unrun.
            String warningMessage = String.format(
                "The HealthRunnerTasksHandler of Health Runner: %s failed to run due to the following error: %s",
                m_healthRunnerName,
                ExceptionUtils.getRootCauseMessage(e));

            m_logger.warn(warningMessage);
        }
    }

    /**
     * Signals the shutdown of the Health Runner tasks handler thread.
     */
    public void signalShutdown()
    {
        m_isRunning = false;
    }

    /**
     * Returns if the Health Runner tasks handler thread is running.
     */
    private boolean isRunning()
    {
        return m_isRunning;
    }
}
