// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.configuration;

/**
 * Provides a configuration.
 */
public interface IConfigurationProvider<T> {
    T getConfiguration();
}
