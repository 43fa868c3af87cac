/*
 * Gives each validator one failing field at a time and compares the reason it returns. It also
 * checks the 2048-character name limit from both sides. The reason helpers first assert that the
 * result is invalid, so a resource that unexpectedly passes fails the test there.
 */
package com.elverel.model.healthservice;

import static org.assertj.core.api.Assertions.assertThat;

import com.elverel.model.healthservice.jmx.JMXResource;
import com.elverel.model.healthservice.jmx.JMXResourceValidator;
import com.elverel.model.healthservice.runner.HealthRunner;
import com.elverel.model.healthservice.runner.HealthRunnerValidator;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each reason the validators give, and the first failure winning.
 */
class ValidatorsTest {

    /**
     * One object name pattern with one attribute regex, the smallest mapping that passes the
     * non-empty check.
     */
    private static final Map<String, Set<String>> PATTERNS =
        Collections.singletonMap("java.lang:type=Memory", Collections.singleton(".*Usage"));

    @Test
    void jmxResourceValidation() {
        // A null monitoring type is used throughout, and the valid case shows it is accepted.
        assertThat(reason(new JMXResource("", "c", "service:jmx:x", null, 1, PATTERNS)))
            .isEqualTo("The name of the JMX Resource can not be empty.");
        // 2049 characters is one over the limit; the 2048-character name checked further down
        // passes.
        assertThat(reason(new JMXResource(Strings.repeat("n", 2049), "c", "u", null, 1, PATTERNS)))
            .isEqualTo("The name of the JMX Resource is too long. The maximum length is: 2048.");
        // A bare "u" passes in the valid case, so only emptiness of the URL is refused here.
        assertThat(reason(new JMXResource("n", "c", null, null, 1, PATTERNS)))
            .isEqualTo("The service URL of the JMX Resource can not be empty.");
        assertThat(reason(new JMXResource("n", "c", "u", null, 1, Collections.emptyMap())))
            .isEqualTo("The object name pattern to attribute regex can not be empty.");
        // Name, URL and mapping all fail, yet the reason is about the name, so the checks stop at
        // the first failure.
        assertThat(reason(new JMXResource(null, "c", null, null, 1, Collections.emptyMap())))
            .isEqualTo("The name of the JMX Resource can not be empty.");
        assertThat(JMXResourceValidator.validate(
            new JMXResource(Strings.repeat("n", 2048), "c", "u", null, 1, PATTERNS)).isValid()).isTrue();
    }

    @Test
    void healthRunnerValidation(@TempDir File directory) throws Exception {
        // createTempFile makes a real file, so the existence checks pass. The missing path is
        // never created.
        String existing = File.createTempFile("runner", ".jar", directory).getPath();
        String missing = new File(directory, "missing").getPath();

        assertThat(reason(new HealthRunner(null, HealthRunner.TYPE.APPLICATION, existing, existing)))
            .isEqualTo("The instance name of the Health Runner can not be empty.");
        // A null type is accepted, as the valid case also shows.
        assertThat(reason(new HealthRunner(Strings.repeat("n", 2049), null, existing, existing)))
            .isEqualTo("The instance name of the Health Runner is too long. The maximum length is: 2048.");
        // An empty executable path and a null configuration path are both reported as empty.
        assertThat(reason(new HealthRunner("n", null, "", existing)))
            .isEqualTo("The executable file path of the Health Runner can not be empty.");
        // The reasons for a path that does not exist quote that path.
        assertThat(reason(new HealthRunner("n", null, missing, existing)))
            .isEqualTo("The executable file: " + missing + " of the Health Runner does not exist.");
        assertThat(reason(new HealthRunner("n", null, existing, null)))
            .isEqualTo("The configuration file path of the Health Runner can not be empty.");
        assertThat(reason(new HealthRunner("n", null, existing, missing)))
            .isEqualTo("The configuration file: " + missing + " of the Health Runner does not exist.");
        assertThat(HealthRunnerValidator.validate(new HealthRunner("n", null, existing, existing))
                   .isValid()).isTrue();
    }

    /**
     * Each helper asserts the result is invalid before returning the reason, so it is only meant
     * for resources expected to fail.
     */
    private static String reason(JMXResource resource) {
        ValidationResult result = JMXResourceValidator.validate(resource);
        assertThat(result.isValid()).isFalse();
        return result.getReason();
    }

    private static String reason(HealthRunner healthRunner) {
        ValidationResult result = HealthRunnerValidator.validate(healthRunner);
        assertThat(result.isValid()).isFalse();
        return result.getReason();
    }
}
