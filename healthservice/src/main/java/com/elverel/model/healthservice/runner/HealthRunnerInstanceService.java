package com.elverel.model.healthservice.runner;

import com.elverel.healthcore.HealthStatus;
import com.elverel.model.healthservice.ValidationResult;
import com.elverel.healthdata.HealthRunnerStatusMessage;
import com.elverel.healthrunner.HealthRunnerReport;
import com.elverel.healthrunner.HealthRunnerState;
import com.elverel.model.healthservice.IResourceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HealthRunnerInstanceService implements the IResourceService interface. It
 * builds read-only HealthRunnerInstance resources from the Health Runners known
 * to the HealthRunnerService and the reports they write.
 *
 */
@Component
public final class HealthRunnerInstanceService implements IResourceService<HealthRunnerInstance> {

    /**
     * Constructor
     *
     * @param healthRunnerService - A Health Runner Service
     */
    @Autowired
    public HealthRunnerInstanceService(final HealthRunnerService healthRunnerService)
    {
        m_healthRunnerService = healthRunnerService;
    }

    /**
     * Creates a HealthRunnerInstance resource.
     */
    @Override
    public void create(final HealthRunnerInstance healthRunnerInstance) {
        // Instances come from the configured Health Runners, so they cannot be created or deleted
        // through this service.
        throw new UnsupportedOperationException(
                "The HealthRunnerInstanceService.create() operation is not supported for the HealthRunnerInstance resource.");
    }

    /**
     * Deletes a HealthRunnerInstance resource.
     */
    @Override
    public void delete(final String name) {
        throw new UnsupportedOperationException(
                "The HealthRunnerInstanceService.delete() operation is not supported for the HealthRunnerInstance resource.");
    }

    /**
     * Retrieves a specific HealthRunnerInstance resource.
     */
    @Override
    public HealthRunnerInstance get(final String name) {
        // If the name is unknown, what happens depends on HealthRunnerService.get; nothing is
        // checked here.
        HealthRunner healthRunner = m_healthRunnerService.get(name);
        return createHealthRunnerInstance(healthRunner);
    }

    /**
     * Retrieves all HealthRunnerInstance resources.
     */
    @Override
    public Collection<HealthRunnerInstance> list() {
        List<HealthRunnerInstance> healthRunnerInstances = new ArrayList<>();
        Collection<HealthRunner> healthRunners = m_healthRunnerService.list();
        for (HealthRunner healthRunner : healthRunners) {
            HealthRunnerInstance healthRunnerInstance = createHealthRunnerInstance(healthRunner);
            healthRunnerInstances.add(healthRunnerInstance);
        }
        return healthRunnerInstances;
    }

    /**
     * Verifies if a HealthRunnerInstance resource exists.
     */
    @Override
    public boolean has(final String name) {
        return m_healthRunnerService.has(name);
    }

    /**
     * Validates a HealthRunnerInstance resource.
     */
    @Override
    public ValidationResult validate(final HealthRunnerInstance healthRunnerInstance) {
        throw new UnsupportedOperationException(
            "The HealthRunnerInstanceService.validate() operation is not supported for the HealthRunnerInstance resource.");
    }

    private HealthRunnerInstance createHealthRunnerInstance(final HealthRunner healthRunner)
    {
        final String healthRunnerName = healthRunner.getName();

        // Assumes the manager has instance data for every runner the service lists; null data
        // would throw a NullPointerException on the next line.
        final HealthRunnerInstanceData healthRunnerInstanceData = m_healthRunnerService.getHealthRunnerManager().getHealthRunnerInstanceData(healthRunnerName);
        final HealthRunnerReport healthRunnerReport = healthRunnerInstanceData.tryLoadHealthRunnerReport();
        HealthRunnerState healthRunnerState = HealthRunnerState.UNKNOWN;
        // With no report, or a report that has no test result yet, the status defaults to FAILURE,
        // as no check has succeeded, while the state defaults to UNKNOWN.
        HealthStatus healthRunnerStatus = HealthStatus.FAILURE;
        if (healthRunnerReport != null) {
            healthRunnerState = healthRunnerReport.getState();
            final HealthRunnerStatusMessage lastTestResult = healthRunnerReport.tryGetLastTestResult();
            if (lastTestResult != null) {
                healthRunnerStatus = lastTestResult.getStatus();
            }
        }

        // Built fresh on each call from the report on disk and never stored, so changing it has no
        // effect.
        final HealthRunnerInstance healthRunnerInstance = new HealthRunnerInstance(healthRunnerName, healthRunnerState, healthRunnerStatus);
        return healthRunnerInstance;
    }

    private final HealthRunnerService m_healthRunnerService;
}
