/*
 * Adapts the health service's single configuration to the narrower interface that
 * HealthRunnerManager reads, by handing back the object from the injected general provider; this
 * compiles only because HealthServiceConfiguration implements that interface.
 */
package com.elverel.model.healthservice.runner;

import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.model.healthservice.HealthServiceConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the Health Runner Manager Configuration.
 */
@Component
public class HealthRunnerManagerConfigurationProvider implements IConfigurationProvider<HealthRunnerManager.IConfiguration>
{
    @Autowired private IConfigurationProvider<HealthServiceConfiguration> m_configurationProvider;
    
    @Override
    public HealthRunnerManager.IConfiguration getConfiguration()
    {
        // Each call asks the injected provider again; HealthRunnerManager calls this once, in its
        // constructor.
        return m_configurationProvider.getConfiguration();
    }
}
