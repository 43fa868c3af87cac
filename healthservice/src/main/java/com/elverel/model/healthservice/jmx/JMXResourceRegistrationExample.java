package com.elverel.model.healthservice.jmx;

/**
 * An example of a monitored service: started with JMX remote on, it registers its own JMX with the
 * Health Service, runs until it is stopped, and unregisters on the way out.
 */
public final class JMXResourceRegistrationExample {

    public static void main(String[] args) throws InterruptedException {
        final JMXResourceRegistration registration =
            new JMXResourceRegistration("examples", "example");
        // The hook runs on normal exit or on a termination signal, so the resource is removed from
        // the Health Service.
        Runtime.getRuntime().addShutdownHook(new Thread(registration::unregister));
        registration.register();
        // A thread joining itself never returns, so the process keeps running until it is stopped.
        Thread.currentThread().join();
    }

    private JMXResourceRegistrationExample() {
    }
}
