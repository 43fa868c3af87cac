package com.elverel.model.healthservice;

import com.elverel.hostedutils.configuration.IConfigurationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the configuration of the Health Status service. 
 */
@Component
public class HealthStatusServiceConfigurationProvider 
    implements IConfigurationProvider<HealthStatusService.IConfiguration>
{  
  /** {@inheritDoc} */
  @Override public HealthStatusService.IConfiguration getConfiguration()
  {
    // Narrows the full Health Service configuration to the status service's view, so the status
    // service sees only its own setting.
    return m_configurationProvider.getConfiguration();
  }
  
  //**************************************************************************
  // PRIVATE DATA MEMBERS
  //**************************************************************************
  
  /** 
   * The configuration provider used to obtain the Health Service configuration. 
   */
  @Autowired
  private IConfigurationProvider<HealthServiceConfiguration> m_configurationProvider;
}
