package com.elverel.model.healthservice.runner;

import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.model.healthservice.HealthServiceConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the Health Runner Service Configuration.
 */
@Component
public class HealthRunnerServiceConfigurationProvider implements IConfigurationProvider<HealthRunnerService.IConfiguration>
{
    @Autowired private IConfigurationProvider<HealthServiceConfiguration> m_configurationProvider;
    
    @Override
    public HealthRunnerService.IConfiguration getConfiguration()
    {
        // The shared service configuration object is expected to implement this interface as well;
        // if it does not, the cast throws ClassCastException.
        return (HealthRunnerService.IConfiguration) m_configurationProvider.getConfiguration();
    }
}
