package com.elverel.model.healthservice.runner;

/**
 * Interface representing a Health Runner.
 */
public interface IHealthRunnerExecutor 
{
    /**
     * Signals start of the Health Runner instance.
     */    
    void start();
    
    /**
     * Signals stop of the Health Runner instance.
     */    
    void stop();
    
    /**
     * True while the Health Runner process is running; the start and stop handlers poll this to
     * decide success.
     */
    boolean isRunning();
    
    /**
     * Kills the Health Runner process.
     */
    void kill();
}
