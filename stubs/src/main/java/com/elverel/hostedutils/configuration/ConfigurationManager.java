// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Provides a configuration read from a YAML file through the bean properties of its class. The
 * file is read once, when the manager is created.
 */
public class ConfigurationManager<T> implements IConfigurationProvider<T> {

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private final T m_configuration;

    public ConfigurationManager(String filePath, Class<T> configurationClass) {
        m_configuration = loadFromYamlFile(filePath, configurationClass);
    }

    @Override
    public T getConfiguration() {
        return m_configuration;
    }

    /**
     * Reads a configuration from a YAML file; a missing file gives the class's defaults.
     */
    public static <T> T loadFromYamlFile(String filePath, Class<T> configurationClass) {
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                return configurationClass.getDeclaredConstructor().newInstance();
            }
            return YAML_MAPPER.readValue(file, configurationClass);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the configuration file: " + filePath, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create the configuration: "
                                            + configurationClass.getName(), e);
        }
    }
}
