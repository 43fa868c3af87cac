package com.elverel.model.healthservice.jmx;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.elverel.hostedutils.JsonHelper;
import com.elverel.hostedutils.configuration.ConfigurationManager;
import com.elverel.serviceinfrastructure.ServiceEnvironmentSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JMXResourceRegistrationConfiguration contains the configuration for the JMXResource registration to create JMX monitors in Health Service.
 */
public final class JMXResourceRegistrationConfiguration {
    private static final Log LOGGER = LogFactory.getLog(JMXResourceRegistrationConfiguration.class);

    private String m_healthServiceUrl;
    private String m_retryPeriod;
    private JMXResource m_jmxResource;

    /**
     * Creates a new instance of the JMXResourceRegistrationConfiguration class with default values.
     */
    public JMXResourceRegistrationConfiguration() {
        // These defaults are repeated in getConfiguration, which restores them when YAML leaves
        // the fields empty.
        m_healthServiceUrl = "http://localhost:7080/healthservice/jmx";
        m_retryPeriod = "60 seconds";
        m_jmxResource = new JMXResource();
        // Only the type and interval are preset; getConfiguration fills in the name, component and
        // URL later.
        m_jmxResource.setMonitoringType(JMXResource.MonitoringType.Sampler);
        m_jmxResource.setMonitoringIntervalInSeconds(60);
    }

    /**
     * Gets the health service URL for the JMX resource registration.
     * @return The URL to the health service for registering the JMX resource.
     */
    public String getHealthServiceUrl() {
        return m_healthServiceUrl;
    }

    /**
     * Sets the health service URL for the JMX resource registration.
     * @param healthServiceUrl The URL to the health service for registering the JMX resource.
     */
    public void setHealthServiceUrl(String healthServiceUrl) {
        m_healthServiceUrl = healthServiceUrl;
    }

    /**
     * Gets the JMX resource configuration.
     * @return The resource configuration for the monitored component/service.
     */
    public JMXResource getJmxResource() {
        return m_jmxResource;
    }

    /**
     * Sets the JMX resource configuration.
     * @param jmxResource The resource configuration for the monitored component/service.
     */
    public void setJmxResource(JMXResource jmxResource) {
        m_jmxResource = jmxResource;
    }

    /**
     * Gets the retry period for the JMX monitor registration task.
     * @return The retry period for the JMX monitor registration task.
     */
    public String getRetryPeriod() {
        return m_retryPeriod;
    }

    /**
     * Sets the retry period for the JMX monitor registration task.
     * @param retryPeriod The retry period for the JMX monitor registration task.
     */
    public void setRetryPeriod(String retryPeriod) {
        m_retryPeriod = retryPeriod;
    }

    /**
     * Gets the JMX resource registration configuration matching the service collection name of a component and the service name.
     * @param serviceCollectionName The name of the service collection of the monitored service/component.
     * @param serviceName The name of the service/component to retrieve the monitoring configuration.
     * @return The resource configuration for the monitored component/service.
     */
    public static JMXResourceRegistrationConfiguration getConfiguration(String serviceCollectionName, String serviceName) {
        // The "JmxResource" name picks out the file for this component's settings.
        String configurationFilePath = 
            ServiceEnvironmentSettings.calculateComponentConfigurationFilePath(
                serviceCollectionName, serviceName, "JmxResource");

        JMXResourceRegistrationConfiguration configuration =
            ConfigurationManager.loadFromYamlFile(configurationFilePath, JMXResourceRegistrationConfiguration.class);

        // An empty string in the YAML is treated the same as a missing value.
        if (Strings.isNullOrEmpty(configuration.getHealthServiceUrl())) {
            configuration.setHealthServiceUrl("http://localhost:7080/healthservice/jmx");
        }
        
        if (Strings.isNullOrEmpty(configuration.getRetryPeriod())) {
            configuration.setRetryPeriod("60 seconds");
        }

        JMXResource resource = configuration.getJmxResource();
        // A YAML file may omit the resource completely, so one is created before its fields are
        // defaulted.
        if (resource == null) {
            resource = new JMXResource();
            configuration.setJmxResource(resource);
        } 

        // The monitoring type must be set before the name, because the default name uses it.
        if (resource.getMonitoringType() == null) {
            resource.setMonitoringType(JMXResource.MonitoringType.Sampler);
        }

        if (Strings.isNullOrEmpty(resource.getComponentName())) {
            resource.setComponentName(
                ServiceEnvironmentSettings.getServiceFQN(serviceCollectionName, serviceName));
        }

        // Default name example: component "a.b" with type Sampler gives "a.b-Sampler".
        if (Strings.isNullOrEmpty(resource.getName())) {
            // Depends on the component name having been filled in just above.
            resource.setName(resource.getComponentName() + "-" + resource.getMonitoringType().toString());
        }

        if (Strings.isNullOrEmpty(resource.getServiceURL())) {
            resource.setServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" +
                                   ServiceEnvironmentSettings.getJmxPort() +
                                   "/jmxrmi");
        }

        // A zero interval is treated as unset; negative values are kept as they are.
        if (resource.getMonitoringIntervalInSeconds() == 0) {
            resource.setMonitoringIntervalInSeconds(60);
        }

        // Only a null map gets the defaults; an empty map is kept, and then nothing is monitored.
        if (resource.getObjectNamePatternToAttributeRegexMap() == null) {
            resource.setObjectNamePatternToAttributeRegexMap(ImmutableMap.of(
                "java.lang:type=GarbageCollector,*", ImmutableSet.of("CollectionCount", "CollectionTime"),
                "java.lang:type=Memory", ImmutableSet.of(".*Usage"),
                "java.lang:type=Runtime", ImmutableSet.of("Uptime"),
                "tableau.health.jmx:name="+serviceName.toLowerCase(), ImmutableSet.of("PerformanceMetrics")
            ));
        }

        LOGGER.info("JMX configuration used for service " + serviceName + ": " + 
                    JsonHelper.objectToJsonString(configuration));
        return configuration;
    }
}
