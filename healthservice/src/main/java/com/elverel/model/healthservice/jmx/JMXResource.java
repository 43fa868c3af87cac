package com.elverel.model.healthservice.jmx;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elverel.healthdata.IHealthDataSender;
import com.elverel.hostedutils.JsonHelper;
import com.elverel.model.healthservice.IStoredResource;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * The JMX monitor resource for the JMX resources.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class JMXResource implements IStoredResource {
    /**
     * The JMX Monitor types.
     */
    public enum MonitoringType {
        /**
         * Use JMXSamplerMonitor to actively sample the JMX values for registered JMX resources.
         */
        Sampler {
            /**
             * Creates a JMXSamplerMonitor for an actively sampling JMX resource monitor.
             */
            @Override
            public JMXMonitor createMonitor(String environmentName, String componentName,
                                     JMXServiceURL jmxServiceURL, ObjectName objectNamePattern,
                                     Pattern attributeNameRegex,
                                     IHealthDataSender healthDataSender) {
                // Sampler is the default type that JMXResourceRegistrationConfiguration fills in
                // when none is configured.
                JMXSamplerMonitor monitor =
                    new JMXSamplerMonitor(environmentName, componentName, jmxServiceURL,
                                          objectNamePattern, attributeNameRegex, healthDataSender);
                return monitor;
            }
        },

        /**
         * Use JMXNotifierMonitor to subscribe for the JMX attribute change notifications.
         */
        Notifier {
            /**
             * Creates a JMXNotifierMonitor for a JMX resource for which the JMX attribute change
             * notifications should be monitored.
             */
            @Override
            public JMXMonitor createMonitor(String environmentName, String componentName,
                                     JMXServiceURL jmxServiceURL, ObjectName objectNamePattern,
                                     Pattern attributeNameRegex,
                                     IHealthDataSender healthDataSender) {
                JMXNotifierMonitor monitor =
                    new JMXNotifierMonitor(environmentName, componentName, jmxServiceURL,
                                           objectNamePattern, attributeNameRegex, healthDataSender);
                return monitor;
            }
        };

        /**
         * Package-private, so only code in this package can build monitors from a resource type.
         */
        abstract JMXMonitor createMonitor(String environmentName, String componentName,
                                          JMXServiceURL jmxServiceURL, ObjectName objectNamePattern,
                                          Pattern attributeNameRegex,
                                          IHealthDataSender healthDataSender);
    }

    /**
     * All fields are optional while the object is being built; with NON_NULL, null fields are left
     * out of the JSON output.
     */
    private String m_name;
    private String m_componentName;
    private String m_serviceURL;
    private MonitoringType m_monitoringType;
    /**
     * This is a primitive long, so it is always written to JSON; zero is treated as unset by the
     * configuration defaults.
     */
    private long m_monitoringIntervalInSeconds;
    /**
     * The keys are object name patterns and the values are sets of attribute-name regexes.
     */
    private Map<String, Set<String>> m_objectNamePatternToAttributeRegexMap;

    /**
     * Default constructor, also used by the Jackson object mapper.
     */
    public JMXResource() {
    }

    /**
     * Creates a new instance of the JMXResource class.
     * @param name The unique name for the JMXResource.
     * @param componentName The name of the component/service represented by the JMXResource.
     * @param serviceURL The JMX service URL for the JMXResource.
     * @param monitoringType The MonitoringType for the JMXResource.
     * @param monitoringIntervalInSeconds The interval in seconds during which the JMX values are monitored.
     * @param objectNamePatternToAttributeRegexMap The collection of JMX object name to attribute names that should be monitored.
     * The keys or values of the collection must not be null or empty.
     */
    public JMXResource(String name, String componentName, String serviceURL,
                       MonitoringType monitoringType, int monitoringIntervalInSeconds,
                       Map<String, Set<String>> objectNamePatternToAttributeRegexMap) {
        setName(name);
        setComponentName(componentName);
        setMonitoringType(monitoringType);
        setServiceURL(serviceURL);
        setMonitoringIntervalInSeconds(monitoringIntervalInSeconds);
        setObjectNamePatternToAttributeRegexMap(objectNamePatternToAttributeRegexMap);
    }

    /**
     * Sets the unique name for the JMXResource.
     * @param name The unique name for the JMXResource.
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Gets the unique name for the JMXResource.
     * @return The unique name for the JMXResource.
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the component/service.
     * @param componentName The name of the component/service.
     */
    public void setComponentName(String componentName) {
        m_componentName = componentName;
    }

    /**
     * Gets the name of the component/service.
     * @return The name of the component/service.
     */
    public String getComponentName() {
        return m_componentName;
    }

    /**
     * Sets the JMX service URL for the JMXResource.
     * @param serviceURL The JMX service URL for the JMXResource.
     */
    public void setServiceURL(String serviceURL) {
        m_serviceURL = serviceURL;
    }

    /**
     * Gets the JMX service URL for the JMXResource.
     * @return The JMX service URL for the JMXResource.
     */
    public String getServiceURL() {
        return m_serviceURL;
    }

    /**
     * Sets the monitoring type for the JMXResource.
     * @param monitoringType The monitoring type for the JMXResource.
     */
    public void setMonitoringType(MonitoringType monitoringType) {
        m_monitoringType = monitoringType;
    }

    /**
     * Gets the monitoring type for the JMXResource.
     * @return The monitoring type for the JMXResource.
     */
    public MonitoringType getMonitoringType() {
        return m_monitoringType;
    }

    /**
     * Sets the monitoring interval in seconds during which the JMX values are monitored. The interval is only applicable to an actively sampling JMXResource.
     * @param monitoringIntervalInSeconds The monitoring interval in seconds during which the JMX values are monitored.
     */
    public void setMonitoringIntervalInSeconds(long monitoringIntervalInSeconds) {
        m_monitoringIntervalInSeconds = monitoringIntervalInSeconds;
    }

    /**
     * Gets the monitoring interval in seconds during which the JMX values are monitored. The interval is only applicable to an actively sampling JMXResource.
     * @return The monitoring interval in seconds during which the JMX values are monitored.
     */
    public long getMonitoringIntervalInSeconds() {
        return m_monitoringIntervalInSeconds;
    }

    /**
     * Sets the collection of JMX object name to attribute names that should be monitored.
     * @param objectNamePatternToAttributeRegexMap The collection of JMX object name to attribute names that should be monitored.
     * The keys or values of the collection must not be null or empty.
     */
    public void setObjectNamePatternToAttributeRegexMap(Map<String, Set<String>> objectNamePatternToAttributeRegexMap) {
        m_objectNamePatternToAttributeRegexMap = objectNamePatternToAttributeRegexMap;
    }

    /**
     * Gets the collection of JMX object name to attribute names that should be monitored.
     * @return The collection of JMX object name to attribute names that should be monitored.
     */
    public Map<String, Set<String>> getObjectNamePatternToAttributeRegexMap() {
        return m_objectNamePatternToAttributeRegexMap;
    }

    /**
     * Loads the JMXResource from the specified JSON file.
     * @param filePath The path to the JSON file storing the JMXResource.
     */
    @Override
    public void load(String filePath) {
        // A separate instance is read and then copied field by field, because this object has
        // already been created by the caller.
        final JMXResource jmxResource = JsonHelper.objectFromJsonFile(JMXResource.class, filePath);

        setName(jmxResource.getName());
        setComponentName(jmxResource.getComponentName());
        setServiceURL(jmxResource.getServiceURL());
        setMonitoringType(jmxResource.getMonitoringType());
        setMonitoringIntervalInSeconds(jmxResource.getMonitoringIntervalInSeconds());
        // The map reference is shared with the loaded instance, not copied.
        setObjectNamePatternToAttributeRegexMap(jmxResource.getObjectNamePatternToAttributeRegexMap());
    }

    /**
     * Stores the JMXResource to the specified JSON file.
     * @param filePath The path to the JSON file storing the JMXResource.
     */
    @Override
    public void store(String filePath) {
        // Fields that are null are omitted from the JSON output because of the NON_NULL inclusion
        // setting.
        JsonHelper.objectToJsonFile(this, filePath);
    }
}
