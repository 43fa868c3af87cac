package com.elverel.model.healthdataservice;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.hostedutils.configuration.ConfigurationManager;

import org.springframework.stereotype.Component;

/**
 * Provides access to the configuration for the HealthDataService.
 * 
 */
@Component
public final class HealthDataServiceConfigurationManager extends
		ConfigurationManager<HealthDataServiceConfiguration> {

	/**
	 * The name of the directory for the HealthDataService.
	 */
	private static final String SERVICE_DIRECTORY_NAME = "HealthDataService";

	/**
	 * The name of the configuration file for the HealthDataService.
	 */
	private static final String CONFIGURATION_FILE_NAME = "HealthDataServiceConfig.yml";

	/**
	 * Creates a new instance.
	 */
	public HealthDataServiceConfigurationManager() {
		// The path is computed statically because it must be available before the superclass
		// constructor runs.
		super(calculateConfigurationFilePath(), HealthDataServiceConfiguration.class);
	}

	private static String calculateConfigurationFilePath() {
		// The file is located under the HealthDataService directory by the shared health
		// environment settings.
		return HealthEnvironmentSettings.calculateHealthServiceConfigurationFilePath(
				SERVICE_DIRECTORY_NAME, CONFIGURATION_FILE_NAME);
	}
}
