package com.elverel.model.healthdataservice;

import com.elverel.health.performancecounter.jmx.JMXMonitoringManager;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the Health Data Service and keeps it running until the process is stopped; on stop the
 * context closes, so the receivers and the sender are shut down.
 */
public final class HealthDataServiceApplication {

	public static void main(String[] args) throws InterruptedException {
		// The hook closes the context when the JVM exits, which runs the service's @PreDestroy
		// shutdown.
		createContext().registerShutdownHook();
		// A thread joining itself waits forever, keeping main alive until the process is stopped.
		Thread.currentThread().join();
	}

	/**
	 * Creates the Spring context of the Health Data Service, with the beans its constructors ask
	 * for.
	 */
	public static AnnotationConfigApplicationContext createContext() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// JMXMonitoringManager is outside the scanned package, so it is registered by hand for
		// HealthDataService's constructor.
		context.registerBean(JMXMonitoringManager.class);
		context.scan(HealthDataServiceApplication.class.getPackage().getName());
		// Refresh creates the beans and runs @PostConstruct, so both subscriptions are running
		// when this returns.
		context.refresh();
		return context;
	}

	private HealthDataServiceApplication() {
	}
}
