package com.elverel.model.healthservice;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.healthdata.rabbitmq.MessageQueueConfiguration;
import com.elverel.model.healthservice.jmx.JMXResourceService;
import com.elverel.model.healthservice.runner.HealthRunnerManager;
import com.elverel.model.healthservice.runner.HealthRunnerService;
import com.elverel.serviceinfrastructure.ServiceConfiguration;

/**
 * An object representing the configuration of the Health Service.
 */
public final class HealthServiceConfiguration
  extends ServiceConfiguration
  implements JMXResourceService.IConfiguration,
             HealthRunnerManager.IConfiguration,
             HealthRunnerService.IConfiguration,
             HealthStatusService.IConfiguration
{ 
  /** Specifies the default shutdown timeout value, given in seconds. */
  private static final long DEFAULT_SHUTDOWN_TIMEOUT_IN_SECONDS = 300; 
  
  /** The default initial delay value of the Health Runner monitoring, given in seconds. */
  private static final long DEFAULT_HEALTH_RUNNER_MONITORING_INITIAL_DELAY_IN_SECONDS = 300L;
  
  /** The default Health Runner monitoring interval value, given in seconds. */
  private static final long DEFAULT_HEALTH_RUNNER_MONITORING_INTERVAL_IN_SECONDS = 300L;
  
  /** Specifies the default Health Runner start timeout value, given in seconds. */
  private static final long DEFAULT_START_HEALTH_RUNNER_TIMEOUT_IN_SECONDS = 240;
  
  /** Specifies the default Health Runner stop timeout value, given in seconds. */
  private static final long DEFAULT_STOP_HEALTH_RUNNER_TIMEOUT_IN_SECONDS = 240;

  /** 
   * Specifies the default time interval between successive checks of the Health Runner startup, 
   * given in seconds.
   */
  private static final long DEFAULT_START_HEALTH_RUNNER_CHECK_INTERVAL_TIME_IN_SECONDS = 1;
  
  /** 
   * Specifies the default time interval between successive checks of the Health Runner stop, 
   * given in seconds.
   */
  private static final long DEFAULT_STOP_HEALTH_RUNNER_CHECK_INTERVAL_TIME_IN_SECONDS = 1;

  /** Specifies the default minimum port number used by the Health Runners. */
  private static final int DEFAULT_HEALTH_RUNNER_MIN_PORT_NUMBER = 5000;
  
  /** Specifies the default maximum port number used by the Health Runners. */
  private static final int DEFAULT_HEALTH_RUNNER_MAX_PORT_NUMBER = 8000;
  
  /** The default success health status rating. */
  private static final double DEFAULT_SUCCESS_HEALTH_STATUS_RATING = 1.0;
  
  /** The success health status minimum rating. */
  public static final double SUCCESS_HEALTH_STATUS_MIN_RATING = 0.0;
  
  /** The success health status maximum rating. */
  public static final double SUCCESS_HEALTH_STATUS_MAX_RATING = 1.0;
  
  /** The shutdown timeout of the Health Service given in seconds. */
  private long m_shutdownTimeoutInSeconds = DEFAULT_SHUTDOWN_TIMEOUT_IN_SECONDS;
  
  /** Specifies whether monitoring of the Health Runners is enabled. */
  private boolean m_enableHealthRunnerMonitoring = true;
  
  /** 
   * The initial delay of the Health Runner monitoring, given in seconds. 
   */
  private long m_healthRunnerMonitoringInitialDelayInSeconds = 
    DEFAULT_HEALTH_RUNNER_MONITORING_INITIAL_DELAY_IN_SECONDS;
  
  /** 
   * The interval in seconds during which the Health Runners get checked by the monitoring process.
   */
  private long m_healthRunnerMonitoringIntervalInSeconds = 
    DEFAULT_HEALTH_RUNNER_MONITORING_INTERVAL_IN_SECONDS;
  
  /** The Health Runner start timeout given in seconds. */
  private long m_startHealthRunnerTimeoutInSeconds = DEFAULT_START_HEALTH_RUNNER_TIMEOUT_IN_SECONDS;

  /** The Health Runner stop timeout given in seconds. */
  private long m_stopHealthRunnerTimeoutInSeconds = DEFAULT_STOP_HEALTH_RUNNER_TIMEOUT_IN_SECONDS;

  /** 
   * The time interval between successive checks of the Health Runner startup, given in seconds.
   */
  private long m_startHealthRunnerCheckIntervalTimeInSeconds = 
    DEFAULT_START_HEALTH_RUNNER_CHECK_INTERVAL_TIME_IN_SECONDS;

  /** 
   * The time interval between successive checks of the Health Runner stop, given in seconds.
   */
  private long m_stopHealthRunnerCheckIntervalTimeInSeconds = 
    DEFAULT_STOP_HEALTH_RUNNER_CHECK_INTERVAL_TIME_IN_SECONDS;
  
  /** The minimum port number used by the Health Runners. */
  private int m_healthRunnerMinPortNumber = DEFAULT_HEALTH_RUNNER_MIN_PORT_NUMBER;

  /** The maximum port number used by the Health Runners. */
  private int m_healthRunnerMaxPortNumber = DEFAULT_HEALTH_RUNNER_MAX_PORT_NUMBER;

  /** The configuration of the message queue used by the JMX metrics requests and responses. */
  private MessageQueueConfiguration m_jmxMessageQueueConfiguration;
  
  /** The directory which stores the Java Runtime Environment. */
  private String m_javaRuntimeEnvironmentDirectory;
  
  /** The service URL of the Tomcat Servlet Container. */
  private String m_tomcatURL;
  
  /** The success health status rating. */
  private double m_successHealthStatusRating = DEFAULT_SUCCESS_HEALTH_STATUS_RATING;
  
  // **************************************************************************
  // PUBLIC INTERFACE FOR CONFIGURATION PARAMETERS
  // **************************************************************************
      
  /**
   * Sets the Health Service shutdown timeout value.
   * 
   * @param shutdownTimeoutInSeconds The shutdown timeout given in seconds
   *                                 to be associated with the Health Service 
   *                                 configuration.
   */
  public void setShutdownTimeoutInSeconds(final long shutdownTimeoutInSeconds)
  {
    // No range check is made here, so zero or negative values are stored as given, unlike the
    // runner timeouts below.
    m_shutdownTimeoutInSeconds = shutdownTimeoutInSeconds;    
  }
  
  /** {@inheritDoc} */
  @Override public long getShutdownTimeoutInSeconds()
  {
    return m_shutdownTimeoutInSeconds;
  }
  
  /**
   * Sets whether monitoring of the Health Runners is enabled.
   * 
   * @param enableHealthRunnerMonitoring Specifies whether monitoring of the Health Runners 
   *                                     is enabled.
   */
  public void setEnableHealthRunnerMonitoring(final boolean enableHealthRunnerMonitoring)
  {
    // This is the flag read by isHealthRunnerMonitoringEnabled, so both accessors always agree.
    m_enableHealthRunnerMonitoring = enableHealthRunnerMonitoring;    
  }
  
  /** Gets whether monitoring of the Health Runners is enabled. */
  public boolean getEnableHealthRunnerMonitoring()
  {
    return m_enableHealthRunnerMonitoring;
  }
  
  /**
   * Sets the initial delay of the Health Runner monitoring, given in seconds.
   *
   * @param healthRunnerMonitoringInitialDelayInSeconds The initial delay of the Health Runner
   *                                                    monitoring given in seconds.
   */
  public void setHealthRunnerMonitoringInitialDelayInSeconds(
    final long healthRunnerMonitoringInitialDelayInSeconds)
  {
    // Zero is accepted and means monitoring may begin without delay; only negative values are
    // rejected with IllegalArgumentException.
    Preconditions.checkArgument(healthRunnerMonitoringInitialDelayInSeconds >= 0, 
      "The Health Runner monitoring initial delay can not be negative");
    
    m_healthRunnerMonitoringInitialDelayInSeconds = healthRunnerMonitoringInitialDelayInSeconds;    
  }
  
  /** {@inheritDoc} */
  @Override public long getHealthRunnerMonitoringInitialDelayInSeconds()
  {
    return m_healthRunnerMonitoringInitialDelayInSeconds;
  }
  
  /**
   * Sets the Health Runner monitoring interval value, given in seconds.
   * 
   * @param healthRunnerMonitoringIntervalInSeconds The Health Runner monitoring interval given in 
   *                                                seconds to be associated with the Health Service
   *                                                configuration.
   */
  public void setHealthRunnerMonitoringIntervalInSeconds(
    final long healthRunnerMonitoringIntervalInSeconds)
  {
    // Zero passes this check even though the interval becomes the period of a scheduled task;
    // callers that need a positive period must enforce it themselves.
    Preconditions.checkArgument(healthRunnerMonitoringIntervalInSeconds >= 0, 
      "The Health Runner monitoring interval in seconds can not be negative");

    m_healthRunnerMonitoringIntervalInSeconds = healthRunnerMonitoringIntervalInSeconds;    
  }

  /** {@inheritDoc} */
  @Override public long getHealthRunnerMonitoringIntervalInSeconds()
  {
    return m_healthRunnerMonitoringIntervalInSeconds;
  }
    
  /**
   * Sets the Health Runner start timeout value, given in seconds.
   * 
   * @param startHealthRunnerTimeoutInSeconds The start timeout given in seconds
   *                                          to be associated with the Health Service 
   *                                          configuration.
   */
  public void setStartHealthRunnerTimeoutInSeconds(final long startHealthRunnerTimeoutInSeconds)
  {
    // Strictly positive, unlike the check intervals: a zero timeout would give a start wait no
    // time to succeed.
    Preconditions.checkArgument(startHealthRunnerTimeoutInSeconds > 0, 
      "The start health runner timeout in seconds have to be positive");

    m_startHealthRunnerTimeoutInSeconds = startHealthRunnerTimeoutInSeconds;    
  }
  
  /** {@inheritDoc} */
  @Override public long getStartHealthRunnerTimeoutInSeconds()
  {
    return m_startHealthRunnerTimeoutInSeconds;
  }
  
  /**
   * Sets the Health Runner stop timeout value, given in seconds.
   * 
   * @param stopHealthRunnerTimeoutInSeconds The stop timeout given in seconds
   *                                         to be associated with the Health Service 
   *                                         configuration.
   */
  public void setStopHealthRunnerTimeoutInSeconds(final long stopHealthRunnerTimeoutInSeconds)
  {
    // Strictly positive for the same reason as the start timeout.
    Preconditions.checkArgument(stopHealthRunnerTimeoutInSeconds > 0, 
      "The stop health runner timeout in seconds have to be positive");
    
    m_stopHealthRunnerTimeoutInSeconds = stopHealthRunnerTimeoutInSeconds;    
  }
  
  /** {@inheritDoc} */
  @Override public long getStopHealthRunnerTimeoutInSeconds()
  {
    return m_stopHealthRunnerTimeoutInSeconds;
  }
  
  /**
   * Sets the time interval between successive checks of the Health Runner startup, given in seconds.
   * 
   * @param startHealthRunnerCheckIntervalTimeInSeconds The time interval between successive checks 
   *                                                    of the Health Runner startup, given as a 
   *                                                    value in seconds, to be associated with the
   *                                                    Health Service configuration
   */
  public void setStartHealthRunnerCheckIntervalTimeInSeconds(
    final long startHealthRunnerCheckIntervalTimeInSeconds)
  {
    // Zero is allowed, which permits polling the runner startup with no pause between checks.
    Preconditions.checkArgument(startHealthRunnerCheckIntervalTimeInSeconds >= 0, 
      "The start health runner check interval time in seconds can not be negative");
    
    m_startHealthRunnerCheckIntervalTimeInSeconds = startHealthRunnerCheckIntervalTimeInSeconds;    
  }

  /** {@inheritDoc} */
  @Override public long getStartHealthRunnerCheckIntervalTimeInSeconds()
  {
    return m_startHealthRunnerCheckIntervalTimeInSeconds;
  }
  
  /**
   * Sets the time interval between successive checks of the Health Runner stop, given in seconds.
   * 
   * @param stopHealthRunnerCheckIntervalTimeInSeconds The time interval between successive checks 
   *                                                   of the Health Runner stop, given as a value
   *                                                   in seconds, to be associated with the Health
   *                                                   Service configuration
   */
  public void setStopHealthRunnerCheckIntervalTimeInSeconds(
    final long stopHealthRunnerCheckIntervalTimeInSeconds)
  {
    // Zero is allowed, which permits polling the runner stop with no pause between checks.
    Preconditions.checkArgument(stopHealthRunnerCheckIntervalTimeInSeconds >= 0, 
      "The stop health runner check interval time in seconds can not be negative");
    
    m_stopHealthRunnerCheckIntervalTimeInSeconds = stopHealthRunnerCheckIntervalTimeInSeconds;    
  }

  /** {@inheritDoc} */
  @Override public long getStopHealthRunnerCheckIntervalTimeInSeconds()
  {
    return m_stopHealthRunnerCheckIntervalTimeInSeconds;
  }
  
  /**
   * Sets the minimum port number used by the Health Runners.
   * 
   * @param healthRunnerMinPortNumber The minimum port number used by the Health Runners.
   */
  public void setHealthRunnerMinPortNumber(final int healthRunnerMinPortNumber)
  {
    // Only negatives are rejected; there is no upper bound and no check against the maximum, so
    // min may end up above max.
    Preconditions.checkArgument(healthRunnerMinPortNumber >= 0, 
      "The minimum port number of the Health Runner can not be negative");
    
    m_healthRunnerMinPortNumber = healthRunnerMinPortNumber;    
  }

  /** {@inheritDoc} */
  @Override public int getHealthRunnerMinPortNumber()
  {
    return m_healthRunnerMinPortNumber;
  }
  
  /**
   * Sets the maximum port number used by the Health Runners.
   * 
   * @param healthRunnerMaxPortNumber The maximum port number used by the Health Runners.
   */
  public void setHealthRunnerMaxPortNumber(final int healthRunnerMaxPortNumber)
  {
    // Only negatives are rejected; values above 65535 or below the minimum are stored as given.
    Preconditions.checkArgument(healthRunnerMaxPortNumber >= 0, 
      "The maximum port number of the Health Runner can not be negative");
    
    m_healthRunnerMaxPortNumber = healthRunnerMaxPortNumber;    
  }
  
  /** {@inheritDoc} */
  @Override public int getHealthRunnerMaxPortNumber()
  {
    return m_healthRunnerMaxPortNumber;
  }

  /**
   * Sets the configuration of the message queue used by the JMX metrics requests and 
   * responses.
   * 
   * @param jmxMessageQueueConfiguration The configuration of the message queue used 
   *                                     by the JMX metrics requests and responses.
   */
  public void setJmxMessageQueueConfiguration(
    final MessageQueueConfiguration jmxMessageQueueConfiguration)
  {
    // Rejects null with NullPointerException; until this setter runs the field stays null and the
    // getter returns null.
    Preconditions.checkNotNull(jmxMessageQueueConfiguration, 
      "The JMX message queue configuration can not be null");

    m_jmxMessageQueueConfiguration = jmxMessageQueueConfiguration;
  }

  /** {@inheritDoc} */
  @Override public MessageQueueConfiguration getJmxMessageQueueConfiguration()
  {
    return m_jmxMessageQueueConfiguration;
  }

  /**
   * Sets the directory which stores the Java Runtime Environment.
   * 
   * @param javaRuntimeEnvironmentDirectory The directory which stores the Java Runtime Environment.
   */
  public void setJavaRuntimeEnvironmentDirectory(final String javaRuntimeEnvironmentDirectory)
  {
    // Empty strings are rejected as well as null; whether the path exists is not checked.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(javaRuntimeEnvironmentDirectory), 
      "The Java Runtime Environment directory can not be null or empty");
    
    m_javaRuntimeEnvironmentDirectory = javaRuntimeEnvironmentDirectory;
  }

  /** {@inheritDoc} */
  @Override public String getJavaRuntimeEnvironmentDirectory()
  {
    return m_javaRuntimeEnvironmentDirectory;
  }

  /**
   * Sets the service URL of the Tomcat Servlet Container.
   * 
   * @param tomcatURL The service URL of the Tomcat Servlet Container. 
   */
  public void setTomcatURL(final String tomcatURL)
  {
    // Only null and empty are rejected; the string is not parsed as a URL.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tomcatURL), 
      "The Tomcat URL can not be null or empty");
    
    m_tomcatURL = tomcatURL;
  }

  /** Gets the service URL of the Tomcat Servlet Container. */
  public String getTomcatURL()
  {
    return m_tomcatURL;
  }
  
  /**
   * Sets the success health status rating.
   * 
   * @param successHealthStatusRating The success health status rating.
   */
  public void setSuccessHealthStatusRating(final double successHealthStatusRating)
  {
    // Both ends are inclusive, so 0.0 and 1.0 are accepted; with 0.0 isHealthy is always true, and
    // with 1.0 every effective runner must report success.
    Preconditions.checkArgument(successHealthStatusRating >= SUCCESS_HEALTH_STATUS_MIN_RATING &&
      successHealthStatusRating <= SUCCESS_HEALTH_STATUS_MAX_RATING, 
      "The success health status rating must be between: " + SUCCESS_HEALTH_STATUS_MIN_RATING +
      "to: " + SUCCESS_HEALTH_STATUS_MAX_RATING);
    
    m_successHealthStatusRating = successHealthStatusRating;
  }
  
  /** {@inheritDoc} */
  @Override public double getSuccessHealthStatusRating()
  {
    return m_successHealthStatusRating;
  }
  
  /** {@inheritDoc } */
  @Override public boolean isHealthRunnerMonitoringEnabled()
  {
    // Delegates to the getter so the interface method and the configuration property share one
    // flag.
    return getEnableHealthRunnerMonitoring();
  }
}
