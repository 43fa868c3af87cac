package com.elverel.model.healthservice.jmx;

import com.elverel.hostedutils.configuration.IConfigurationProvider;
import com.elverel.model.healthservice.HealthServiceConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JMX Resource Service Configuration Provider.
 * This class provides the health service configuration settings for the JMX Resource Service.
 */

@Component
final class JMXResourceServiceConfigurationProvider implements IConfigurationProvider<JMXResourceService.IConfiguration>
{
    /**
     * The service configuration is taken from the shared health service configuration, so
     * HealthServiceConfiguration must satisfy JMXResourceService.IConfiguration.
     */
    @Autowired
    private IConfigurationProvider<HealthServiceConfiguration> m_configurationProvider;

    @Override
    public JMXResourceService.IConfiguration getConfiguration()
    {
        // Delegates on every call without caching, so changes made by the underlying provider are
        // seen.
        return m_configurationProvider.getConfiguration();
    }
}
