package com.elverel.model.healthservice.runner;

import com.elverel.model.healthservice.ResourceStorage;

import org.springframework.stereotype.Component;

/**
 * Persistence for Health Runners.
 */
@Component
public final class HealthRunnerStorage extends ResourceStorage<HealthRunner>
{
    //region Constants
    
    private static final String HEALTH_RUNNERS_DIRECTORY_NAME = "HealthRunners";
    private static final String HEALTH_RUNNERS_DATA_DIRECTORY_NAME = "Data";
    private static final String HEALTH_RUNNERS_LOGS_DIRECTORY_NAME = "Logs";
    /**
     * Used as the last suffix of the path. For example, runner "cpu" of type APPLICATION gives
     * "<resource>/Data/cpu.app.report.log".
     */
    private static final String HEALTH_RUNNER_REPORT_FILE_EXTENSION = "report.log";
    /**
     * For example, the same runner's Log4j file is "<resource>/Logs/cpu.app.log".
     */
    private static final String HEALTH_RUNNER_LOG4J_FILE_EXTENSION = "log";
    private static final String HEALTH_RUNNER_APPLICATION_EXTENSION = "app";
    /**
     * Any type other than APPLICATION gets this suffix.
     */
    private static final String HEALTH_RUNNER_SERVICE_EXTENSION = "war";
    
    //endregion
    
    //region Fields
    
    private final String m_healthRunnersDataDirectory = calculateHealthRunnersDataDirectory(getResourceDirectory());
    private final String m_healthRunnersLogsDirectory;
    
    //endregion
    
    //region Ctor
    
    public HealthRunnerStorage()
    {
        super(HEALTH_RUNNERS_DIRECTORY_NAME, HealthRunner.class);
        
        // Both directories are created when the storage is constructed, so later path calculations
        // can assume their parent directories exist.
        createDirectoryIfDoesNotExist(m_healthRunnersDataDirectory);
        
        m_healthRunnersLogsDirectory = calculateHealthRunnersLogsDirectory(getResourceDirectory());
        createDirectoryIfDoesNotExist(m_healthRunnersLogsDirectory);
    }
    
    //endregion
    
    //region Public Methods
    
    /**
     * @return The Health Runners Data directory.
     */
    public String getHealthRunnersDataDirectory()
    {
        return m_healthRunnersDataDirectory;
    }
    
    /**
     * @return The Health Runners Logs directory.
     */
    public String getHealthRunnersLogsDirectory()
    {
        return m_healthRunnersLogsDirectory;
    }
    
    /**
     * @param name
     * @param type
     * @return The Health Runner Report File Path.
     */
    public String calculateHealthRunnerReportFilePath(String name, HealthRunner.TYPE type)
    {
        return calculateHealthRunnerFilePath(getHealthRunnersDataDirectory(), name, type, HEALTH_RUNNER_REPORT_FILE_EXTENSION);
    }
    
    /**
     * @param name
     * @param type
     * @return The Log4j File Path.
     */
    public String calculateHealthRunnerLog4jFilePath(String name, HealthRunner.TYPE type)
    {
        return calculateHealthRunnerFilePath(getHealthRunnersLogsDirectory(), name, type, HEALTH_RUNNER_LOG4J_FILE_EXTENSION);
    }

    //endregion
    
    //region Private Methods
    
    /**
     * @param healthRunnersDirectory
     * @param name
     * @param type
     * @param logExtension
     * @return The Full Health Runner Log File Path.
     */
    private String calculateHealthRunnerFilePath(String healthRunnersDirectory, String name, HealthRunner.TYPE type, String logExtension)
    {
        final String typeExtension = (type == HealthRunner.TYPE.APPLICATION) ? HEALTH_RUNNER_APPLICATION_EXTENSION : HEALTH_RUNNER_SERVICE_EXTENSION;
        
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(healthRunnersDirectory);
        pathBuilder.append('/');
        // The name goes into the path unchanged, so a name that contains '/' or ".." would produce
        // a path outside this directory.
        pathBuilder.append(name);
        pathBuilder.append(".");
        pathBuilder.append(typeExtension);
        pathBuilder.append(".");
        pathBuilder.append(logExtension);
        
        return pathBuilder.toString();
    }
    
    /**
     * @param healthRunnersDirectory
     * @return The Health Runners Data directory path.
     */
    private static String calculateHealthRunnersDataDirectory(String healthRunnersDirectory)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(healthRunnersDirectory);
        pathBuilder.append('/');
        pathBuilder.append(HEALTH_RUNNERS_DATA_DIRECTORY_NAME);
        
        return pathBuilder.toString(); 
    }
    
    /**
     * @param healthRunnersDirectory
     * @return The Health Runners Logs directory path.
     */
    private static String calculateHealthRunnersLogsDirectory(String healthRunnersDirectory)
    {
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(healthRunnersDirectory);
        pathBuilder.append('/');
        pathBuilder.append(HEALTH_RUNNERS_LOGS_DIRECTORY_NAME);
        
        return pathBuilder.toString();
    }
    
    //endregion
}
