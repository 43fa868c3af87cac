// Stand-in for the maker's service infrastructure library, which no registry serves.
package com.elverel.serviceinfrastructure;

/**
 * A service that can tell whether it is healthy.
 */
public interface IHealthStatusService {
    boolean isHealthy();
}
