package com.elverel.model.healthservice;

import com.elverel.healthcore.HealthEnvironmentSettings;
import com.elverel.hostedutils.configuration.ConfigurationManager;

import org.springframework.stereotype.Component;

/**
 * Used to manage the Health Service configuration. 
 */
@Component
public final class HealthServiceConfigurationManager 
    extends ConfigurationManager<HealthServiceConfiguration>
{
  /** 
   * The name of the Health Service directory which contains its configuration file and 
   * subdirectories. It does not include the path before the directory name.
   */
  private static final String SERVICE_DIRECTORY_NAME = "HealthService";
  
  /** The name of the Health Service configuration file. */ 
  private static final String CONFIGURATION_FILE_NAME = "HealthServiceConfig.yml";
  
  /** Creates a Health Service configuration manager. */
  public HealthServiceConfigurationManager()
  {
    // The path is computed statically because super must be the first statement of the
    // constructor.
    super(calculateConfigurationFilePath(), HealthServiceConfiguration.class);
  }
  
  /** Gets the Health Service directory. */
  public static String healthServiceDirectory()
  {
    // Static so that ResourceStorage can locate the service directory without a manager instance.
    return HealthEnvironmentSettings.calculateHealthServiceDirectory(SERVICE_DIRECTORY_NAME);
  }
  
  //**************************************************************************
  // PRIVATE METHODS
  //**************************************************************************
  
  /**
   * Calculates the path to the Health Service configuration file.
   */
  private static String calculateConfigurationFilePath()
  {
    // Combines the service directory name with the file name, so both constants must match the
    // deployed layout.
    return HealthEnvironmentSettings.calculateHealthServiceConfigurationFilePath(
             SERVICE_DIRECTORY_NAME, 
             CONFIGURATION_FILE_NAME);
  }

 }
