// Stand-in for the maker's health core library, which no registry serves.
package com.elverel.healthcore;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Where the health services keep their files: under the root directory named by the system
 * property health.root (default: the folder "health" in the working directory), each service has
 * a directory of its own.
 */
public final class HealthEnvironmentSettings {

    public static final String ROOT_DIRECTORY_PROPERTY = "health.root";

    private static final String DEFAULT_ROOT_DIRECTORY = "health";

    public static String calculateHealthServiceDirectory(String serviceDirectoryName) {
        return System.getProperty(ROOT_DIRECTORY_PROPERTY, DEFAULT_ROOT_DIRECTORY) + "/"
            + serviceDirectoryName;
    }

    public static String calculateHealthServiceConfigurationFilePath(String serviceDirectoryName,
                                                                     String fileName) {
        return calculateHealthServiceDirectory(serviceDirectoryName) + "/" + fileName;
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new HealthException("The local host name can not be resolved", e);
        }
    }

    private HealthEnvironmentSettings() {
    }
}
