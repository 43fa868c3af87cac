package com.elverel.model.healthservice.runner;

import com.google.common.base.Strings;
import com.elverel.model.healthservice.ValidationResult;

import java.io.File;

/**
 * 
 * Static class containing code for validating values passed to a Health Runner's constructor.
 */
public final class HealthRunnerValidator
{
    /**
     * Names of exactly this length pass; one more character fails.
     */
    private final static int MAX_INSTANCE_NAME_LENGTH = 2048;
    
    private HealthRunnerValidator()
    {
    }
    
    /**
     * Validates HealthRunner's constructor arguments.
     * 
     * @param healthRunner The HealthRunner instance.
     * 
     * @return ValidationResult object.
     */
    public static ValidationResult validate(HealthRunner healthRunner)
    {
        // return a failing result as soon as a failed check is found.
    
        // Itemize all health runner validations 
        ValidationResult result = validateInstanceName(healthRunner.getName());
        // Checks run in a fixed order and stop at the first failure, so only one reason is
        // reported even when several values are wrong.
        if (!result.isValid())
        {
            return result;
        }
        
        result = validateExecutableFile(healthRunner.getExecutableFilePath());
        if (!result.isValid())
        {
            return result;
        }
              
        // Reached only when the name and executable path both passed.
        result = validateConfigurationFile(healthRunner.getConfigurationFilePath());
        if (!result.isValid())
        {
            return result;
        }
        
        // All checks did pass.
        return result;
    }
    
    /**
     * Validates instance name.
     *  
     * @param instanceName  Instance name.
     * 
     * @return ValidationResult object.
     */
    private static ValidationResult validateInstanceName(String instanceName)
    {
        // Instance name not empty.
        if (Strings.isNullOrEmpty(instanceName))
        {
            // Null and empty names both fail here, which also keeps the length check below from
            // seeing null.
            return ValidationResult.createFailureResult(
                "The instance name of the Health Runner can not be empty.");
        }
        
        // Instance name should have a maximum length.
        if (instanceName.length() > MAX_INSTANCE_NAME_LENGTH)
        {
            String reason = String.format(
                "The instance name of the Health Runner is too long. The maximum length is: %d.", 
                MAX_INSTANCE_NAME_LENGTH);
            
            return ValidationResult.createFailureResult(reason);
        }
        
        return ValidationResult.createSuccessResult();
    }
    
    /**
     * Validates executable file of the Health Runner.
     * 
     * @param filePath  Executable file expected to be present in the file location.
     * 
     * @return ValidationResult object.
     */
    private static ValidationResult validateExecutableFile(String filePath)
    {
         
        // Executable file not empty.
        if (Strings.isNullOrEmpty(filePath))
        {
            // Guards fileExists from a null path as well as an empty one.
            return ValidationResult.createFailureResult(
                "The executable file path of the Health Runner can not be empty.");
        }   
        
        // Executable file exists
        if (!fileExists(filePath))
        {
            String reason = String.format(
                "The executable file: %s of the Health Runner does not exist.", 
                filePath);
            
            return ValidationResult.createFailureResult(reason);
        }
        
        return ValidationResult.createSuccessResult();
    }
    
    /**
     * Validates configuration file of the Health Runner.
     * 
     * @param filePath  Configuration file expected to be present in the file location.
     * 
     * @return ValidationResult object.
     */
    private static ValidationResult validateConfigurationFile(String filePath)
    {
         
        // Configuration file not empty.
        if (Strings.isNullOrEmpty(filePath))
        {
            return ValidationResult.createFailureResult(
                "The configuration file path of the Health Runner can not be empty.");
        }   
        
        // Configuration file exists
        if (!fileExists(filePath))
        {
            String reason = String.format(
                "The configuration file: %s of the Health Runner does not exist.", 
                filePath);
                
            return ValidationResult.createFailureResult(reason);
        }
        
        return ValidationResult.createSuccessResult();
    }
    
    /**
     * Helper method to check if file exists.
     * 
     * @param filePath file to check.
     * 
     * @return true if file exists false otherwise. 
     */
    private static boolean fileExists(String filePath)
    {
        // A relative path is resolved against the process working directory, so the result depends
        // on where the process was started.
        File file = new File(filePath);
        
        // True for a directory too, and no read or execute permission is checked.
        return file.exists();
    }
}
