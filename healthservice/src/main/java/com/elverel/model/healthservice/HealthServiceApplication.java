package com.elverel.model.healthservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Starts the Health Service, serving HTTP on port 7080 under /healthservice.
 */
@SpringBootApplication
public class HealthServiceApplication
{
  /** The number of threads that run the scheduled monitoring tasks. */
  private static final int TASK_SCHEDULER_POOL_SIZE = 4;

  public static void main(final String[] args)
  {
    SpringApplication.run(HealthServiceApplication.class, args);
  }

  /** The Spring task scheduler that HealthServiceTaskScheduler hands the tasks to. */
  @Bean
  public TaskScheduler taskScheduler()
  {
    final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
    // At most four tasks run at once; others that fall due meanwhile wait for a free thread.
    taskScheduler.setPoolSize(TASK_SCHEDULER_POOL_SIZE);
    // The prefix makes these threads recognisable in thread dumps and logs.
    taskScheduler.setThreadNamePrefix("HealthServiceTask-");
    return taskScheduler;
  }
}
