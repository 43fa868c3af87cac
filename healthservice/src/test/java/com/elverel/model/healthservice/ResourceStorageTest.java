/*
 * Stores a JMX resource and a Health Runner as files under a temporary root. It checks that has,
 * get and list give back objects equal field by field to what went in. A stray file in the JMX
 * resource directory must not appear in the list. The runner report path must be derived from the
 * name and type, and delete must remove the resource.
 */
package com.elverel.model.healthservice;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.model.healthservice.jmx.JMXResource;
import com.elverel.model.healthservice.jmx.JMXResourceStorage;
import com.elverel.model.healthservice.runner.HealthRunner;
import com.elverel.model.healthservice.runner.HealthRunnerStorage;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resources stored as files under the Health Service directory come back as they went in.
 */
class ResourceStorageTest {

    @TempDir
    File m_root;

    @AfterEach
    void clearRoot() {
        System.clearProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY);
    }

    @Test
    void jmxResourcesAndHealthRunnersRoundTrip() throws Exception {
        // The property is set before the storages are built, so both resolve their directories
        // under the temporary root.
        System.setProperty(HealthEnvironmentSettings.ROOT_DIRECTORY_PROPERTY, m_root.getPath());
        JMXResourceStorage jmxStorage = new JMXResourceStorage();
        HealthRunnerStorage runnerStorage = new HealthRunnerStorage();
        JMXResource jmxResource = new JMXResource(
            "svc-Sampler", "svc", "service:jmx:rmi:///jndi/rmi://localhost:9010/jmxrmi",
            JMXResource.MonitoringType.Notifier, 5,
            Collections.singletonMap("java.lang:type=Memory", Collections.singleton(".*Usage")));
        HealthRunner healthRunner = new HealthRunner("ping", HealthRunner.TYPE.SERVICE, "r.jar", "r.yml");
        healthRunner.setEffectMachineHealthStatus(true);

        jmxStorage.create(jmxResource);
        runnerStorage.create(healthRunner);
        // This file is not a stored resource. The list below still holds a single element, so
        // listing skips it.
        new File(jmxStorage.getResourceDirectory(), "notes.txt").createNewFile();

        assertThat(jmxStorage.has("svc-Sampler")).isTrue();
        assertThat(jmxStorage.get("svc-Sampler")).usingRecursiveComparison().isEqualTo(jmxResource);
        assertThat(jmxStorage.list()).singleElement().usingRecursiveComparison().isEqualTo(jmxResource);
        assertThat(runnerStorage.list()).singleElement().usingRecursiveComparison().isEqualTo(healthRunner);
        // Type SERVICE gives the ".war" part of ping.war.report.log under
        // HealthService/HealthRunners/Data. The expected path uses "/" as the separator.
        assertThat(runnerStorage.calculateHealthRunnerReportFilePath("ping", HealthRunner.TYPE.SERVICE))
            .isEqualTo(m_root.getPath() + "/HealthService/HealthRunners/Data/ping.war.report.log");

        jmxStorage.delete("svc-Sampler");
        assertThat(jmxStorage.has("svc-Sampler")).isFalse();
        // After the delete, nothing is listed, so the resource file itself is gone.
        assertThat(jmxStorage.list()).isEmpty();
    }
}
