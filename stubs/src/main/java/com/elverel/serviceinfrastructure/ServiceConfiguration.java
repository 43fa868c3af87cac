// Stand-in for the maker's service infrastructure library, which no registry serves.
package com.elverel.serviceinfrastructure;

/**
 * The base of the service configurations that are read from YAML files.
 */
public class ServiceConfiguration implements IServiceConfiguration {

    private String m_environmentName;

    public void setEnvironmentName(String environmentName) {
        m_environmentName = environmentName;
    }

    @Override
    public String getEnvironmentName() {
        return m_environmentName;
    }
}
