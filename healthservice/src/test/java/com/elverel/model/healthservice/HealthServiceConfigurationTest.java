/*
 * Loads the shipped configuration under ../health through HealthServiceConfigurationManager. It
 * checks that the configured Java directory holds a readable bin/java on this machine and that the
 * JMX exchange is health.jmx.
 */
package com.elverel.model.healthservice;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.healthcore.HealthEnvironmentSettings;

import java.io.File;

import org.junit.jupiter.api.Test;

class HealthServiceConfigurationTest {

    @Test
    void shippedConfigurationStartsRunnersWithThisMachinesJava() {
        System.setProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY, "../health");
        try {
            HealthServiceConfiguration configuration =
                new HealthServiceConfigurationManager().getConfiguration();

            assertThat(new File(configuration.getJavaRuntimeEnvironmentDirectory(), "bin/java"))
                .canRead();
            assertThat(configuration.getJmxMessageQueueConfiguration().getExchangeName())
                .isEqualTo("health.jmx");
        } finally {
            // The property is cleared in finally, so a failed assertion does not leave the root
            // set for later tests in the same JVM.
            System.clearProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY);
        }
    }
}
