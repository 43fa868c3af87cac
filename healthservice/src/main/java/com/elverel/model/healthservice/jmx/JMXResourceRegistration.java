package com.elverel.model.healthservice.jmx;

import com.google.common.base.Preconditions;
import com.elverel.hostedutils.exceptions.AlreadyExistsException;
import com.elverel.hostedutils.exceptions.NotFoundException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

/**
 * JMXResourceRegistration is the class used to register a JMX monitor in Health Service.
 */
public final class JMXResourceRegistration {
    private static final Log LOGGER = LogFactory.getLog(JMXResourceRegistration.class);
    private static final ScheduledExecutorService SCHEDULER =
        Executors.newScheduledThreadPool(1);

    private final String m_serviceCollectionName;
    private final String m_serviceName;
    private final JMXResourceRegistrationConfiguration m_configuration;
    private final JMXResource m_resource;
    private final JMXResourceClient m_client;
    // The retry last scheduled, which unregister cancels.
    private volatile Future<?> m_retry;

    /**
     * Creates a new instance of the JMXResourceRegistration class.
     * @param serviceCollectionName The name of the service collection of the component/service.
     * @param serviceName The name of the component/service to be registered in health service.
     */
    public JMXResourceRegistration(String serviceCollectionName, String serviceName) {
        Preconditions.checkNotNull(serviceName, "serviceName should not be null");
        
        m_serviceCollectionName = serviceCollectionName;
        m_serviceName = serviceName;
        m_configuration =
            JMXResourceRegistrationConfiguration.getConfiguration(serviceCollectionName, serviceName);
        m_resource = m_configuration.getJmxResource();
        m_client = new JMXResourceClient(m_configuration.getHealthServiceUrl());
    }

    /**
     * Registers the JMXResource in the health service.
     */
    public void register() {
        // Registration is retried until it succeeds, each attempt scheduled by the one before it.
        LOGGER.info("Register JMX resource with HealthService for " + m_serviceName);
        try {
            try {
                m_client.create(m_resource);
            } catch (AlreadyExistsException e) {
                LOGGER.warn("JMX resource already exists: " + m_resource.getName());
                // If the JMXResource already exists, delete then add to always ensure latest
                // configuration in the JMXResource.
                m_client.delete(m_resource.getName());
                m_client.create(m_resource);
            }
        } catch (Exception e) {
            LOGGER.error("Error registering JMX resource: " + e);
            FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // On failure this schedules yet another attempt, so retries go on while errors
                    // persist, until unregister cancels them.
                    register();
                    return null;
                }
            });
            // Schedule a retry in case failures in resource registration
            Period period = PeriodFormat.getDefault().parsePeriod(m_configuration.getRetryPeriod());
            // Converting to a standard duration fails for periods with months or years, whose
            // length is not fixed.
            long seconds = period.toStandardDuration().getStandardSeconds();
            LOGGER.info("Scheduling retry after " + seconds + " seconds");
            // The scheduler thread is not a daemon, so the JVM stays alive until the scheduled
            // task is completed.
            m_retry = SCHEDULER.schedule(task, seconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Un-registers the JMXResource from the health service.
     */
    public void unregister() {
        LOGGER.info("Unregister JMX resource with HealthService for " + m_serviceName);
        if (m_retry != null) {
            m_retry.cancel(false);
        }
        try {
            // A missing resource is only a warning, so unregistering twice is harmless.
            m_client.delete(m_resource.getName());
        } catch (NotFoundException e) {
            LOGGER.warn("JMX resource is not found: " + m_resource.getName());
        } catch (Exception e) {
            LOGGER.error("Error unregistering JMX resource: " + m_resource.getName() + " " + e);
        }
    }
}
