/*
 * Validates a JMX resource by checking its name, then its service URL, then its pattern map, and
 * returns the first failure or a success result. Only emptiness and name length are checked; URL
 * syntax, object name patterns and regexes are not examined here.
 */
package com.elverel.model.healthservice.jmx;

import com.google.common.base.Strings;
import com.elverel.model.healthservice.ValidationResult;

import java.util.Map;
import java.util.Set;

/**
 * JMX Resource Validator class. The class validates JMX Resources.
 */

public final class JMXResourceValidator
{
    /**
     * A name of exactly 2048 characters passes; 2049 fails.
     */
    private static final int MAX_NAME_LENGTH = 2048;

    public static ValidationResult validate(JMXResource jmxResource)
    {
        ValidationResult result = validateName(jmxResource.getName());
        
        if (!result.isValid())
        {
            return result;
        }

        result = validateServiceURL(jmxResource.getServiceURL());

        if (!result.isValid())
        {
            return result;
        }

        result = validateObjectNamePatternToAttributeRegexMap(jmxResource.getObjectNamePatternToAttributeRegexMap());

        if (!result.isValid())
        {
            return result;
        }
        
        // Reached only when the map check succeeded, so this is that success result.
        return result;
    }

    private static ValidationResult validateName(String name)
    {
        if (Strings.isNullOrEmpty(name))
        {
            return ValidationResult.createFailureResult("The name of the JMX Resource can not be empty.");
        }

        if (name.length() > MAX_NAME_LENGTH)
        {
            String reason = String.format("The name of the JMX Resource is too long. The maximum length is: %d.", MAX_NAME_LENGTH);
            return ValidationResult.createFailureResult(reason);
        }

        return ValidationResult.createSuccessResult();
    }

    private static ValidationResult validateServiceURL(String url)
    {
        // Only null or empty fails; a malformed URL passes here and surfaces only when monitoring
        // is scheduled.
        if (Strings.isNullOrEmpty(url))
        {
            return ValidationResult.createFailureResult("The service URL of the JMX Resource can not be empty.");
        }

        return ValidationResult.createSuccessResult();
    }
    
    private static ValidationResult validateObjectNamePatternToAttributeRegexMap(Map<String, Set<String>> objectNamePatternToAttributeRegexMap)
    {
        // Only an empty map is rejected. A map whose keys hold empty regex sets passes and yields
        // no monitor tasks.
        if (objectNamePatternToAttributeRegexMap.isEmpty())
        {
            return ValidationResult.createFailureResult("The object name pattern to attribute regex can not be empty.");
        }
        
        return ValidationResult.createSuccessResult();
    }
    
    /**
     * This class should not be instantiated.
     */
    private JMXResourceValidator()
    {
        
    }
}
