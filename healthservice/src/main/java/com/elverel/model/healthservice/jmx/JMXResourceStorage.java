package com.elverel.model.healthservice.jmx;

import com.elverel.model.healthservice.ResourceStorage;

import org.springframework.stereotype.Component;

/**
 * JMX Resource Storage class.
 * This class stores/retrieves the JMX Resources created by the user.
 */

@Component
public final class JMXResourceStorage extends ResourceStorage<JMXResource>
{
    /**
     * Names the storage directory that JMX resources are kept under, separate from other resource
     * types.
     */
    private static final String JMX_DIRECTORY_NAME = "JMX";

    public JMXResourceStorage()
    {
        super(JMX_DIRECTORY_NAME, JMXResource.class);
    }
}
