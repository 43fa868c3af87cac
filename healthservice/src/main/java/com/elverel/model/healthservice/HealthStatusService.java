package com.elverel.model.healthservice;

import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.model.healthservice.runner.HealthRunner;
import com.elverel.model.healthservice.runner.HealthRunnerInstance;
import com.elverel.model.healthservice.runner.HealthRunnerInstanceService;
import com.elverel.model.healthservice.runner.HealthRunnerService;
import com.elverel.serviceinfrastructure.IHealthStatusService;
import com.elverel.serviceinfrastructure.IServiceConfiguration;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the health status of the Health Service.
 */
@Component
public final class HealthStatusService
    implements IHealthStatusService
{
  // **************************************************************************
  // PUBLIC INTERFACE
  // **************************************************************************
    
  /**
   * An interface describing the configuration of the health status service.
   */
  public interface IConfiguration extends IServiceConfiguration
  {
    /** Gets the success health status rating. */
    double getSuccessHealthStatusRating();
  }
  
  /**
   * Creates a Health Status service using the specified Health Runner and its instance services
   * and configuration provider.
   * 
   * @param healthRunnerService The Health Runner service to use.
   * @param healthRunnerInstanceService The Health Runner instance service to use.
   * @param configurationProvider The configuration provider of the Health Status service.
   */
  @Autowired
  public HealthStatusService(
    final HealthRunnerService healthRunnerService,
    final HealthRunnerInstanceService healthRunnerInstanceService,
    final IConfigurationProvider<IConfiguration> configurationProvider)
  {
    m_healthRunnerService = healthRunnerService;
    m_healthRunnerInstanceService = healthRunnerInstanceService;
    m_configurationProvider = configurationProvider;
  }

  /** {@inheritDoc} */
  public boolean isHealthy()
  {
    // The rating is recomputed on every call and never cached, so each check reads the current
    // runner status.
    final double healthStatusRating = calculateHealthStatusRating();
    final double successHealthStatusRating = 
      m_configurationProvider.getConfiguration().getSuccessHealthStatusRating();
    // Inclusive comparison: a rating of 0.75 passes a threshold of 0.75.
    return healthStatusRating >= successHealthStatusRating;
  }

  //**************************************************************************
  // PRIVATE METHODS
  //**************************************************************************
  
  /** Calculates the health status rating which specifies the fraction of healthy Health Runners. */
  private double calculateHealthStatusRating()
  {
    // Only runners that affect machine health are counted, so others can never make the service
    // unhealthy.
    final Collection<HealthRunner> healthRunners = m_healthRunnerService.list();
    int numberOfSuccessHealthStatuses = 0;
    int numberOfEffectiveHealthRunners = 0;
    for (final HealthRunner healthRunner : healthRunners)
    {
      if (healthRunner.effectMachineHealthStatus())
      {
        final HealthRunnerInstance healthRunnerInstance = 
          m_healthRunnerInstanceService.get(healthRunner.getName());

        // Adds each status's numeric value, so the result is a fraction only if success maps to 1
        // and failure to 0. Example: 3 of 4 succeeding gives 0.75.
        numberOfSuccessHealthStatuses += healthRunnerInstance.getStatus().toValue();
        numberOfEffectiveHealthRunners++;
      }
    }
    // With no effective runners the rating is 1.0, which avoids dividing by zero and counts the
    // service as healthy.
    final double rating = numberOfEffectiveHealthRunners == 0 
                          ? 1.0 
                          : (double) numberOfSuccessHealthStatuses / numberOfEffectiveHealthRunners;

    return rating;
  }
  
  //**************************************************************************
  // PRIVATE DATA MEMBERS 
  //**************************************************************************
 
  /** The Health Runner service utilized by the Health Service. */
  private final HealthRunnerService m_healthRunnerService;

  /** The Health Runner instance service utilized by the Health Service. */ 
  private final HealthRunnerInstanceService m_healthRunnerInstanceService;
  
  /** The configuration provider of the Health Service. */
  private final IConfigurationProvider<IConfiguration> m_configurationProvider;
}
