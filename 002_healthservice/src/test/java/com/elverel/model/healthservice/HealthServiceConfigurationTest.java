package com.elverel.model.healthservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.healthcore.HealthEnvironmentSettings;

import java.io.File;

import org.junit.jupiter.api.Test;

class HealthServiceConfigurationTest {

    @Test
    void settersRefuseBadValues() {
        HealthServiceConfiguration configuration = new HealthServiceConfiguration();

        assertThatThrownBy(() -> configuration.setHealthRunnerMonitoringInitialDelayInSeconds(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setHealthRunnerMonitoringIntervalInSeconds(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setStartHealthRunnerTimeoutInSeconds(0))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setStopHealthRunnerTimeoutInSeconds(0))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setStartHealthRunnerCheckIntervalTimeInSeconds(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setStopHealthRunnerCheckIntervalTimeInSeconds(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setHealthRunnerMinPortNumber(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setHealthRunnerMaxPortNumber(-1))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setJmxMessageQueueConfiguration(null))
            .isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> configuration.setJavaRuntimeEnvironmentDirectory(""))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setTomcatURL(null))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setSuccessHealthStatusRating(1.01))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> configuration.setSuccessHealthStatusRating(-0.01))
            .isInstanceOf(IllegalArgumentException.class);

        configuration.setHealthRunnerMonitoringIntervalInSeconds(0);
        configuration.setSuccessHealthStatusRating(0.0);
        configuration.setEnableHealthRunnerMonitoring(false);
        assertThat(configuration.isHealthRunnerMonitoringEnabled()).isFalse();
    }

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
            System.clearProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY);
        }
    }
}
