// Stand-in for the maker's service infrastructure library, which no registry serves.
package com.elverel.serviceinfrastructure;

/**
 * Where a monitored service keeps its component configuration files, its full name and its JMX
 * port. The component files lie under the directory named by the system property service.root
 * (default: the folder "services" in the working directory), as
 * &lt;root&gt;/&lt;collection&gt;/&lt;service&gt;/&lt;name&gt;.yml.
 */
public final class ServiceEnvironmentSettings {

    public static final String ROOT_DIRECTORY_PROPERTY = "service.root";

    private static final String DEFAULT_ROOT_DIRECTORY = "services";

    private static final String JMX_PORT_PROPERTY = "com.sun.management.jmxremote.port";

    public static String calculateComponentConfigurationFilePath(String serviceCollectionName,
                                                                 String serviceName,
                                                                 String componentName) {
        return String.format("%s/%s/%s/%s.yml",
                             System.getProperty(ROOT_DIRECTORY_PROPERTY, DEFAULT_ROOT_DIRECTORY),
                             serviceCollectionName, serviceName, componentName);
    }

    public static String getServiceFQN(String serviceCollectionName, String serviceName) {
        return serviceCollectionName + "." + serviceName;
    }

    /**
     * Gets the port of this JVM's own JMX remote connector.
     * @throws NumberFormatException when the JVM was started without a JMX remote port
     */
    public static int getJmxPort() {
        return Integer.parseInt(System.getProperty(JMX_PORT_PROPERTY));
    }

    private ServiceEnvironmentSettings() {
    }
}
