package com.elverel.model.healthservice;

import java.util.Collection;
import java.util.concurrent.ScheduledFuture;

import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Component;

/**
 * Used to schedule tasks in the Health Service.
 */
@Component
public final class HealthServiceTaskScheduler
{
  /** The Spring task scheduler. */
  private final TaskScheduler m_taskScheduler;
  
  /**
   * Creates a Health Service task scheduler using the specified task scheduler.
   * 
   * @param taskScheduler The Spring task scheduler to be used for scheduling the tasks.
   */
  @Autowired
  public HealthServiceTaskScheduler(final TaskScheduler taskScheduler)
  {
    m_taskScheduler = taskScheduler;
  }
  
  /**
   * Schedules a periodic task that is executed in the given time interval, with the first 
   * execution occurring immediately.
   * 
   * @param task The task to be scheduled.
   * @param interval The scheduling interval of the periodic task. 
   * @return a Future that can be used to cancel the task.
   */
  public ScheduledFuture scheduleTask(final Runnable task, final Duration interval)
  {
    // A zero delay makes the first run happen as soon as the scheduler picks the task up.
    return scheduleTask(task, Duration.ZERO, interval);
  }

  /**
   * Schedules a periodic task that is executed in the given time interval, with the first 
   * execution occurring after the given initial delay.
   * 
   * @param task The task to be scheduled.
   * @param initialDelay The delay before the task first gets executed.
   * @param interval The scheduling interval of the periodic task.  
   * @return a Future that can be used to cancel the task.
   */
  public ScheduledFuture scheduleTask(
    final Runnable task, 
    final Duration initialDelay,
    final Duration interval)
  {
    final Trigger trigger = createTrigger(initialDelay, interval);
    // The returned future is the only handle for cancelling; callers must keep it.
    final ScheduledFuture scheduledTask = m_taskScheduler.schedule(task, trigger);
    return scheduledTask;
  }
  
  /**
   * Cancels the execution of the scheduled task. The task may be interrupted while running.
   * 
   * @param scheduledTask The task that is to be cancelled.
   */
  public void cancelTask(final ScheduledFuture scheduledTask)
  {
    // Defaults to interrupting, so a running task must tolerate interruption.
    cancelTask(scheduledTask, true);
  }
  
  /**
   * Cancels the execution of the scheduled task. If the task is allowed to interrupt itself 
   * during its execution then it can be cancelled while running.
   * 
   * @param scheduledTask The task that is to be cancelled.
   * @param mayInterruptIfRunning Used to make the task interruptable while execution. 
   */
  public void cancelTask(final ScheduledFuture scheduledTask, final boolean mayInterruptIfRunning)
  {
    // A null future throws NullPointerException here.
    scheduledTask.cancel(mayInterruptIfRunning);
  }
  
  /**
   * Cancels the scheduled tasks. The tasks may be interrupted while running.
   * 
   * @param scheduledTasks A collection holding the scheduled tasks.
   */
  public void cancelTasks(final Collection<ScheduledFuture> scheduledTasks)
  {
    cancelTasks(scheduledTasks, true);
  }
  
  /**
   * Cancels the scheduled tasks. If the tasks are allowed to interrupt themselves during their
   * execution then they can be cancelled while running.
   * 
   * @param scheduledTasks A collection holding the scheduled tasks.
   * @param mayInterruptIfRunning Used to make the tasks interruptable while running.
   */
  public void cancelTasks(
    final Collection<ScheduledFuture> scheduledTasks, 
    final boolean mayInterruptIfRunning)
  {
    // A null collection throws NullPointerException; an empty one does nothing.
    for (final ScheduledFuture scheduledTask : scheduledTasks)
    {
      cancelTask(scheduledTask, mayInterruptIfRunning);
    }
  }
  
  //**************************************************************************
  // PRIVATE METHODS
  //**************************************************************************

  /**
   * Creates a fixed-rate trigger that is fired in a given period of time stored in a Joda 
   * duration, using the specified initial delay.
   */
  private static Trigger createTrigger(final Duration initialDelay, final Duration interval)
  {
    // Joda durations are converted to milliseconds because PeriodicTrigger defaults to that unit.
    final PeriodicTrigger trigger = new PeriodicTrigger(interval.getMillis());
    trigger.setInitialDelay(initialDelay.getMillis());
    // Fixed rate measures the period from each start, not each end; a slow run can make the next
    // one start right after it.
    trigger.setFixedRate(true);
    return trigger;
  }  
}
