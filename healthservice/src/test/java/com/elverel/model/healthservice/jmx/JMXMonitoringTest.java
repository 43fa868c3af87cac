/*
 * Runs the Health Service's JMX monitoring end to end. Each test starts the service on a temporary
 * root, listens on its JMX exchange, and posts JMX resources over REST whose service URL names a
 * port that nothing serves until a MonitoredJvm is opened on it. Assertions read the JSON samples
 * that the listener queues, so the results depend on monitor timing. Every resource is created
 * with a one second interval, and the waits below are sized against that interval. stop closes the
 * monitored JVM first, then the listener, then the service.
 */
package com.elverel.model.healthservice.jmx;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.model.healthservice.HealthServiceTestSupport;
import com.elverel.model.healthservice.HealthServiceTestSupport.ExchangeListener;
import com.elverel.model.healthservice.HealthServiceTestSupport.MonitoredJvm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JMX resources monitored by the Health Service as its start builds it, against a JMX connector
 * server that the test opens on the platform MBean server and closes to play a JVM that goes down.
 */
class JMXMonitoringTest {

    /**
     * Parses sample messages and the GET /jmx body into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A fresh directory per test, handed to HealthServiceTestSupport as the Health Service's root.
     */
    @TempDir
    File m_root;

    private HealthServiceTestSupport m_healthService;
    private ExchangeListener m_samples;
    /**
     * Only a number is chosen in start. Nothing listens on it until a MonitoredJvm is opened,
     * which is how a test plays a JVM that is down.
     */
    private int m_jmxPort;
    /**
     * Null until a test opens the JVM; stop closes it only when set.
     */
    private MonitoredJvm m_monitoredJvm;

    /**
     * Standard MBean interface of Counter: because its name is the class name plus MBean, the
     * platform server derives the Count and Label attributes from these getters and setters.
     */
    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        String getLabel();

        void setLabel(String label);
    }

    /**
     * An MBean that emits an AttributeChangeNotification on each change of its attributes.
     */
    public static final class Counter extends NotificationBroadcasterSupport implements CounterMBean {
        private int m_count;
        private String m_label = "";
        /**
         * Incremented before each notification, so the first notification is numbered 1 and the
         * numbers rise by one across both attributes.
         */
        private long m_sequenceNumber;

        @Override
        public int getCount() {
            return m_count;
        }

        @Override
        public void setCount(int count) {
            // The old value is kept before the write so the notification carries both values. The
            // notifier test checks that oldValue is the new value minus one; for example, a change
            // from 3 to 4 sends oldValue 3 and newValue 4.
            int oldCount = m_count;
            m_count = count;
            sendNotification(new AttributeChangeNotification(this, ++m_sequenceNumber,
                System.currentTimeMillis(), "Count changed", "Count", "int", oldCount, count));
        }

        @Override
        public String getLabel() {
            return m_label;
        }

        @Override
        public void setLabel(String label) {
            String oldLabel = m_label;
            m_label = label;
            // Label changes notify too, under the attribute name Label, so the notifier test can
            // show that a change outside the resource's Count regex yields no sample.
            sendNotification(new AttributeChangeNotification(this, ++m_sequenceNumber,
                System.currentTimeMillis(), "Label changed", "Label", "java.lang.String", oldLabel, label));
        }
    }

    @BeforeEach
    void start() throws Exception {
        m_healthService = new HealthServiceTestSupport(m_root);
        // The argument is the HTTP port, as the registration test shows. 0 fits here because these
        // tests reach the service only through request.
        m_healthService.start(0);
        // The listener is attached before any resource exists, so no sample is published unseen.
        m_samples = new ExchangeListener(m_healthService.m_jmxExchange);
        m_jmxPort = HealthServiceTestSupport.freePort();
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test failed before opening the JVM.
        if (m_monitoredJvm != null) {
            m_monitoredJvm.close();
        }
        m_samples.close();
        m_healthService.close();
    }

    @Test
    void samplerSendsTheHeapFiguresEachPeriodUntilDeletedAndRetriesAJvmThatIsDown() throws Exception {
        // Created while nothing listens on m_jmxPort. The three second poll then shows that a down
        // JVM yields no sample.
        assertThat(create("heap", "Sampler", "java.lang:type=Memory", ".*Usage").statusCode())
            .isEqualTo(201);
        assertThat(m_samples.m_messages.poll(3, TimeUnit.SECONDS)).isNull();

        // The same resource, created earlier, is expected to start sampling once the JVM comes up,
        // without being created again.
        m_monitoredJvm = new MonitoredJvm(m_jmxPort);
        JsonNode sample = nextSample();
        assertThat(sample.get("componentName").asText()).isEqualTo("heap-component");
        assertThat(sample.get("environmentName").asText()).isEqualTo("test");
        assertThat(sample.get("metricObjectName").asText()).isEqualTo("java.lang:type=Memory");
        // The regex .*Usage matches both HeapMemoryUsage and NonHeapMemoryUsage of the Memory
        // MBean, so either one may arrive first.
        assertThat(sample.get("metricAttributeName").asText()).matches("(Non)?HeapMemoryUsage");
        // The composite usage value arrives as a JSON object whose used field is read.
        assertThat(sample.get("metricValue").get("used").asLong()).isPositive();
        long first = sample.get("timestamp").asLong();
        long later = first;
        // Reads samples until their timestamps differ by at least 900, which with a one second
        // interval shows that another period ran. nextSample fails the test if 10 s pass without a
        // sample.
        while (later - first < 900) {
            later = nextSample().get("timestamp").asLong();
        }

        assertThat(m_healthService.request("DELETE", "/jmx/heap", null).statusCode()).isEqualTo(204);
        // The pause lets samples already in flight arrive before clear. The following 2.5 s wait,
        // over two periods, then sees only samples sent after the deletion.
        Thread.sleep(500);
        m_samples.m_messages.clear();
        assertThat(m_samples.m_messages.poll(2500, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    void notifierSendsEachChangeOfAMatchingAttributeAndResumesAfterTheJvmRestarts() throws Exception {
        ObjectName counterName = new ObjectName("test:type=Counter,id=" + m_jmxPort);
        Counter counter = new Counter();
        // Registered on the platform server that the MonitoredJvm connector exposes, so the
        // notifier reaches it through the resource's URL. The finally block unregisters it even
        // when an assertion fails.
        ManagementFactory.getPlatformMBeanServer().registerMBean(counter, counterName);
        try {
            // The JVM is not up at the monitor's first run.
            create("counter", "Notifier", counterName.toString(), "Count");
            // Waits past the first one-second run, so the monitor meets a down JVM before the JVM
            // opens.
            Thread.sleep(1500);
            m_monitoredJvm = new MonitoredJvm(m_jmxPort);

            // Changes made before the monitor subscribes are not seen, so changes repeat until one
            // arrives.
            JsonNode sample = changeCountUntilSampled(counter);
            // The sample carries the canonical name, whose keys are sorted (id before type), so
            // the comparison uses getCanonicalName rather than toString.
            assertThat(sample.get("metricObjectName").asText()).isEqualTo(counterName.getCanonicalName());
            assertThat(sample.get("metricAttributeName").asText()).isEqualTo("Count");
            assertThat(sample.get("metricMetadata").get("oldValue").asInt())
                .isEqualTo(sample.get("metricValue").asInt() - 1);
            // A Label change followed by a Count change must give exactly one sample, of Count.
            // The one second poll confirms that the Label change sent nothing.
            counter.setLabel("not monitored");
            counter.setCount(counter.getCount() + 1);
            assertThat(nextSample().get("metricAttributeName").asText()).isEqualTo("Count");
            assertThat(m_samples.m_messages.poll(1, TimeUnit.SECONDS)).isNull();

            // Closing and reopening the connector plays a restart. The notifier has to subscribe
            // again, so changes repeat until a sample comes.
            m_monitoredJvm.close();
            m_monitoredJvm = new MonitoredJvm(m_jmxPort);
            assertThat(changeCountUntilSampled(counter).get("metricAttributeName").asText())
                .isEqualTo("Count");
        } finally {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(counterName);
        }
    }

    @Test
    void resourcesOverRestAndAfterARestart() throws Exception {
        // Rejected for its missing serviceURL; the response body is the message text.
        assertThat(m_healthService.request("POST", "/jmx", "{\"name\":\"x\",\"objectNamePatternToAttributeRegexMap\":{\"a:b=c\":[\"d\"]}}").body())
            .isEqualTo("The service URL of the JMX Resource can not be empty.");
        assertThat(create("heap", "Sampler", "java.lang:type=Memory", ".*Usage").statusCode()).isEqualTo(201);
        // The same name a second time gives 409.
        assertThat(create("heap", "Sampler", "java.lang:type=Memory", ".*Usage").statusCode()).isEqualTo(409);
        assertThat(m_healthService.request("GET", "/jmx/missing", null).statusCode()).isEqualTo(404);
        assertThat(m_healthService.request("DELETE", "/jmx/missing", null).statusCode()).isEqualTo(404);
        // Instances cannot be created over REST: POST answers 405.
        assertThat(m_healthService.request("POST", "/healthrunnerinstances",
                                           "{\"name\":\"heap\",\"state\":\"RUNNING\"}").statusCode()).isEqualTo(405);

        // A stop and start on the same root must keep the resource and its one second interval.
        m_healthService.stop();
        m_healthService.start(0);
        assertThat(JSON.readTree(m_healthService.request("GET", "/jmx", null).body()))
            .singleElement().satisfies(resource -> {
                assertThat(resource.get("name").asText()).isEqualTo("heap");
                assertThat(resource.get("monitoringIntervalInSeconds").asInt()).isEqualTo(1);
            });
        // The kept resource still samples once its JVM comes up.
        m_monitoredJvm = new MonitoredJvm(m_jmxPort);
        assertThat(nextSample().get("metricObjectName").asText()).isEqualTo("java.lang:type=Memory");
    }

    private java.net.http.HttpResponse<String> create(String name, String type, String pattern,
                                                      String regex) throws Exception {
        // componentName is the name plus -component; for example, heap gives heap-component, as
        // the sampler test checks. Values are inserted unescaped, so they must hold no quote or
        // backslash.
        return m_healthService.request("POST", "/jmx", String.format(
            "{\"name\":\"%s\",\"componentName\":\"%s-component\",\"serviceURL\":\"%s\","
            + "\"monitoringType\":\"%s\",\"monitoringIntervalInSeconds\":1,"
            + "\"objectNamePatternToAttributeRegexMap\":{\"%s\":[\"%s\"]}}",
            name, name, HealthServiceTestSupport.serviceURL(m_jmxPort), type, pattern, regex));
    }

    /**
     * Changes the count each half second until a sample comes, as the monitor subscribes within a
     * period after the JVM comes up.
     */
    private JsonNode changeCountUntilSampled(Counter counter) throws Exception {
        // 20 tries of 500 ms give the monitor about 10 s to subscribe. Each try changes the count
        // before polling, so every poll has a fresh notification to catch.
        for (int i = 0; i < 20; i++) {
            counter.setCount(counter.getCount() + 1);
            String message = m_samples.m_messages.poll(500, TimeUnit.MILLISECONDS);
            if (message != null) {
                return JSON.readTree(message);
            }
        }
        throw new AssertionError("No sample of the counter arrived");
    }

    private JsonNode nextSample() throws Exception {
        // 10 s leaves room for about ten one-second periods before failing with the description "a
        // JMX sample".
        String message = m_samples.m_messages.poll(10, TimeUnit.SECONDS);
        assertThat(message).as("a JMX sample").isNotNull();
        return JSON.readTree(message);
    }

}
