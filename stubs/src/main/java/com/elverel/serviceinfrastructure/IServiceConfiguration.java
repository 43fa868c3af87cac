// Stand-in for the maker's service infrastructure library, which no registry serves.
package com.elverel.serviceinfrastructure;

/**
 * The settings every service configuration has.
 */
public interface IServiceConfiguration {
    String getEnvironmentName();
}
