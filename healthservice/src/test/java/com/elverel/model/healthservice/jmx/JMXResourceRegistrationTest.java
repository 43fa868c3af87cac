/*
 * Checks JMXResourceRegistration and JMXResourceClient against a Health Service that each test
 * starts itself. configure writes the JmxResource configuration file for component collection,
 * service service, pointing at the service's REST URL with a one second retry period. It also
 * opens a MonitoredJvm on a free port named by the system property
 * com.sun.management.jmxremote.port. Registration reads these JVM-wide settings, so configure must
 * run before any register, and stop clears both properties. Because the service starts inside each
 * test, one test can register while the service is still down.
 */
package com.elverel.model.healthservice.jmx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.hostedutils.exceptions.AlreadyExistsException;
import com.elverel.hostedutils.exceptions.NotFoundException;
import com.elverel.model.healthservice.HealthServiceTestSupport;
import com.elverel.model.healthservice.HealthServiceTestSupport.ExchangeListener;
import com.elverel.model.healthservice.HealthServiceTestSupport.MonitoredJvm;
import com.elverel.serviceinfrastructure.ServiceEnvironmentSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * A monitored service's registration with the Health Service, run as its start builds it; this
 * test's JVM is the monitored service, with a JMX connector server of the test's.
 */
@ExtendWith(OutputCaptureExtension.class)
class JMXResourceRegistrationTest {

    /**
     * The name the tests expect register to give the resource of component collection.service.
     */
    private static final String RESOURCE_NAME = "collection.service-Sampler";

    @TempDir
    File m_root;

    private HealthServiceTestSupport m_healthService;
    private MonitoredJvm m_monitoredJvm;
    private int m_healthServicePort;
    private JMXResourceClient m_client;

    @BeforeEach
    void configure() throws Exception {
        m_healthServicePort = HealthServiceTestSupport.freePort();
        int jmxPort = HealthServiceTestSupport.freePort();
        // Set before any register. The down-service test expects the resource's service URL to be
        // built from this port.
        System.setProperty("com.sun.management.jmxremote.port", String.valueOf(jmxPort));
        System.setProperty(ServiceEnvironmentSettings.ROOT_DIRECTORY_PROPERTY, m_root.getPath());
        File file = new File(ServiceEnvironmentSettings.calculateComponentConfigurationFilePath(
            "collection", "service", "JmxResource"));
        // The folders do not exist in a fresh root, so they are created before the write.
        file.getParentFile().mkdirs();
        String url = "http://localhost:" + m_healthServicePort + "/healthservice/jmx";
        // A one second retry period lets the down-service test see a retry succeed within its 10 s
        // wait.
        Files.writeString(file.toPath(), "healthServiceUrl: " + url + "\nretryPeriod: 1 second\n");
        // Opened before any register, so the service can reach the JVM as soon as the resource
        // exists.
        m_monitoredJvm = new MonitoredJvm(jmxPort);
        // Built but not started; each test starts it when it needs it.
        m_healthService = new HealthServiceTestSupport(m_root);
        m_client = new JMXResourceClient(url);
    }

    @AfterEach
    void stop() throws Exception {
        m_healthService.close();
        m_monitoredJvm.close();
        // Cleared so the port and root do not leak into other test classes run in the same JVM.
        System.clearProperty("com.sun.management.jmxremote.port");
        System.clearProperty(ServiceEnvironmentSettings.ROOT_DIRECTORY_PROPERTY);
    }

    @Test
    void registerCreatesTheResourceWithTheDefaultsAndAgainReplacesIt() throws Exception {
        m_healthService.start(m_healthServicePort);
        try (ExchangeListener samples = new ExchangeListener(m_healthService.m_jmxExchange)) {
            JMXResourceRegistration registration = new JMXResourceRegistration("collection", "service");
            // The service is up, so the resource is expected to exist as soon as register returns.
            registration.register();

            JMXResource resource = m_client.get(RESOURCE_NAME);
            assertThat(resource.getComponentName()).isEqualTo("collection.service");
            // A 60 s interval and the three default object-name patterns are what register is
            // expected to set.
            assertThat(resource.getMonitoringIntervalInSeconds()).isEqualTo(60);
            assertThat(resource.getObjectNamePatternToAttributeRegexMap()).containsKeys(
                "java.lang:type=Memory", "java.lang:type=Runtime", "java.lang:type=GarbageCollector,*");
            // A sample naming the component arrives within 10 s, even though the interval is 60 s.
            assertThat(samples.m_messages.poll(10, TimeUnit.SECONDS)).contains("collection.service");

            // An interval changed through the client is set back to 60 by the next register, which
            // replaces the resource.
            resource.setMonitoringIntervalInSeconds(5);
            m_client.update(resource);
            assertThat(m_client.get(RESOURCE_NAME).getMonitoringIntervalInSeconds()).isEqualTo(5);
            registration.register();
            assertThat(m_client.get(RESOURCE_NAME).getMonitoringIntervalInSeconds()).isEqualTo(60);
        }
    }

    @Test
    void registerWhileTheServiceIsDownRetriesUntilItIsUp(CapturedOutput output) throws Exception {
        // With the service not started, register logs the error and returns rather than throwing.
        new JMXResourceRegistration("collection", "service").register();
        assertThat(output.getAll()).contains("Error registering JMX resource");

        m_healthService.start(m_healthServicePort);
        // Polls up to 50 times, 200 ms apart (about 10 s), for a retry to create the resource.
        for (int i = 0; i < 50 && m_healthService.request("GET", "/jmx/" + RESOURCE_NAME, null)
                                                 .statusCode() != 200; i++) {
            Thread.sleep(200);
        }
        assertThat(m_client.get(RESOURCE_NAME).getServiceURL()).isEqualTo(HealthServiceTestSupport
            .serviceURL(Integer.getInteger("com.sun.management.jmxremote.port")));
    }

    @Test
    void unregisterRemovesTheResourceAndOnlyWarnsWhenItIsGone(CapturedOutput output) throws Exception {
        m_healthService.start(m_healthServicePort);
        JMXResourceRegistration registration = new JMXResourceRegistration("collection", "service");
        registration.register();

        registration.unregister();
        assertThatThrownBy(() -> m_client.get(RESOURCE_NAME)).isInstanceOf(NotFoundException.class);
        // A second unregister of a resource that is gone only logs a not-found warning.
        registration.unregister();
        assertThat(output.getAll()).contains("JMX resource is not found: " + RESOURCE_NAME);
    }

    @Test
    void clientListsGetsCreatesUpdatesAndDeletes() throws Exception {
        m_healthService.start(m_healthServicePort);
        // The service URL only has to be well formed; this test never waits for samples of this
        // resource.
        JMXResource resource = new JMXResource("r", "c", "service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi",
            JMXResource.MonitoringType.Sampler, 30, Collections.singletonMap("a:b=c", Collections.singleton("d")));

        m_client.create(resource);
        // Creating the same name twice raises AlreadyExistsException in the client.
        assertThatThrownBy(() -> m_client.create(resource)).isInstanceOf(AlreadyExistsException.class);
        resource.setComponentName("changed");
        m_client.update(resource);
        assertThat(m_client.list()).singleElement().extracting(JMXResource::getComponentName)
            .isEqualTo("changed");
        m_client.delete("r");
        assertThat(m_client.list()).isEmpty();
        // After delete, get, delete and update each raise NotFoundException.
        assertThatThrownBy(() -> m_client.get("r")).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> m_client.delete("r")).isInstanceOf(NotFoundException.class);
        assertThatThrownBy(() -> m_client.update(resource)).isInstanceOf(NotFoundException.class);
    }
}
