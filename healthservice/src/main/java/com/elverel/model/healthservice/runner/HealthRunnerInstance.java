package com.elverel.model.healthservice.runner;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.elverel.healthcore.HealthStatus;
import com.elverel.healthrunner.HealthRunnerState;
import com.elverel.hostedutils.JsonHelper;
import com.elverel.model.healthservice.IResource;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents an instance of a Health Runner the Health Service manages.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class HealthRunnerInstance implements IResource {
    /**
     * Constructor
     *
     * @param name Name of the Health Runner
     * @param state Current state of the Health Runner
     * @param status The status of the last run test of the Health Runner
     */
    public HealthRunnerInstance(final String name,
                                final HealthRunnerState state,
                                final HealthStatus status) {
        // The status is set here but left out of equals and hashCode.
        setName(name);
        setState(state);
        setStatus(status);
    }

    /**
     * Sets the name of the Health Runner.
     */
    public void setName(final String name) {
        m_name = name;
    }

    /**
     * Gets the name of the Health Runner.
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Sets the state of the Health Runner.
     */
    public void setState(final HealthRunnerState state) {
        m_state = state;
    }

    /**
     * Gets the state of the Health Runner.
     */
    public HealthRunnerState getState() {
        return m_state;
    }

    /**
     * Sets the status of the last run test of the Health Runner.
     */
    public void setStatus(final HealthStatus status) {
        m_status = status;
    }

    /**
     * Gets the status of last run test of the Health Runner.
     */
    public HealthStatus getStatus() {
        return m_status;
    }

    /**
     * Saves the Health Runner Instance into the file path.
     *
     * @param filePath - The file path to save.
     */
    public void toJsonFile(final String filePath) {
        JsonHelper.objectToJsonFile(this, filePath);
    }

    /**
     * Creates a Health Runner Instance from a JSON file.
     *
     * @param filePath - The file that contains the state of the Health Runner Instance object.
     *
     */
    public static HealthRunnerInstance fromJsonFile(final String filePath) {
        // May return whatever JsonHelper produces for a missing or bad file; no check is done
        // here.
        HealthRunnerInstance healthRunnerInstance = JsonHelper.objectFromJsonFile(
                HealthRunnerInstance.class, filePath);
        return healthRunnerInstance;
    }


    /**
     * Equality uses only the name and the state, so two instances whose last test status differs
     * are still equal.
     */
    @Override
    public boolean equals(final Object obj) {
        // The instanceof test also handles null, so no separate null check is needed.
        if (!(obj instanceof HealthRunnerInstance)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        final HealthRunnerInstance rhs = (HealthRunnerInstance) obj;
        return new EqualsBuilder()
                .append(m_name, rhs.m_name)
                .append(m_state, rhs.m_state)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals so that equal objects hash alike.
        final int hashCode = new HashCodeBuilder(77, 97)
            .append(m_name)
            .append(m_state)
            .toHashCode();
        return hashCode;
    }

    private String m_name;
    private HealthRunnerState m_state;
    private HealthStatus m_status;
}
