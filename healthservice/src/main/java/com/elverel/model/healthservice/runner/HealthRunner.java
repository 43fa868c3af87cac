package com.elverel.model.healthservice.runner;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elverel.hostedutils.JsonHelper;
import com.elverel.model.healthservice.IStoredResource;

/**
 *
 * This represents a Health Runner.
 *
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class HealthRunner implements IStoredResource {
    public enum TYPE {
        APPLICATION,
        SERVICE,
    }

    /**
     * Default constructor, used when the Health Runner is deserialized.
     */
    public HealthRunner() {

    }

    /**
     * Constructor
     *
     * @param name
     * @param type
     * @param executableFilePath
     * @param configurationFilePath
     */
    public HealthRunner(String name, TYPE type, String executableFilePath,
            String configurationFilePath) {
        // The name, type and both paths are set here; effectMachineHealthStatus is not a parameter
        // and stays false until set.
        setName(name);
        setType(type);
        setExecutableFilePath(executableFilePath);
        setConfigurationFilePath(configurationFilePath);
    }

    /**
     * Sets the name of the Health Runner.
     *
     */
    public void setName(final String name) {
        m_name = name;
    }

    /**
     * Gets the name of the Health Runner.
     *
     * @return
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Sets the type of the Health Runner
     *
     * @param type
     */
    public void setType(final TYPE type) {
        m_type = type;
    }

    /**
     * Gets the type of the Health Runner: TYPE.APPLICATION or TYPE.SERVICE
     *
     * @return
     */
    public TYPE getType() {
        return m_type;
    }

    /**
     * Sets the Executable File Path for the Health Runner.
     *
     * @param executableFilePath
     */
    public void setExecutableFilePath(final String executableFilePath) {
        m_executableFilePath = executableFilePath;
    }

    /**
     * Gets the Executable File Path for the Health Runner.
     *
     * @return
     */
    public String getExecutableFilePath() {
        return m_executableFilePath;
    }

    /**
     * Sets the Configuration File Path for the Health Runner.
     *
     * @param configurationFilePath
     */
    public void setConfigurationFilePath(final String configurationFilePath) {
        m_configurationFilePath = configurationFilePath;
    }

    /**
     * Gets the Configuration File Path for the Health Runner.
     *
     * @return
     */
    public String getConfigurationFilePath() {
        return m_configurationFilePath;
    }

    /**
     * Sets whether the health runner affect the machine health status
     *
     * @param effectMachineHealthStatus
     */
    public void setEffectMachineHealthStatus(final boolean effectMachineHealthStatus) {
        m_effectMachineHealthStatus = effectMachineHealthStatus;
    }

    /**
     * Gets whether the health runner affect the machine health status
     *
     * @return
     */
    public boolean getEffectMachineHealthStatus() {
        return m_effectMachineHealthStatus;
    }

    /**
     * Stores the Health Runner to the specified file path.
     *
     * @param filePath
     */
    @Override
    public void store(String filePath) {
        JsonHelper.objectToJsonFile(this, filePath);
    }

    /**
     * Loads the Health Runner from the specified file path.
     *
     * @param filePath
     */
    @Override
    public void load(String filePath) {
        // Jackson builds a separate object, and its fields are copied one by one so this instance
        // is filled in place; a new field must be added here too or a load will leave it
        // unchanged.
        final HealthRunner healthRunner = JsonHelper.objectFromJsonFile(HealthRunner.class, filePath);
        setName(healthRunner.getName());
        setType(healthRunner.getType());
        setExecutableFilePath(healthRunner.getExecutableFilePath());
        setConfigurationFilePath(healthRunner.getConfigurationFilePath());
        // Both getEffectMachineHealthStatus and effectMachineHealthStatus read this same flag.
        setEffectMachineHealthStatus(healthRunner.getEffectMachineHealthStatus());
    }

    /**
     * Gets whether the health runner affect the machine health status
     *
     * @return
     */
    public boolean effectMachineHealthStatus() {
        return m_effectMachineHealthStatus;
    }

    private String m_name;
    private TYPE m_type;
    private String m_executableFilePath;
    private String m_configurationFilePath;
    /**
     * Defaults to false, so a runner loaded from a file without this field does not affect machine
     * health status.
     */
    private boolean m_effectMachineHealthStatus;
}
