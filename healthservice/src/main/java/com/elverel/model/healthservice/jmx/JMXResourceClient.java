package com.elverel.model.healthservice.jmx;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.hostedutils.rest.HttpRestClient;
import com.elverel.hostedutils.rest.IRestCollection;
import com.elverel.hostedutils.rest.SerializationFormat;

/**
 * JMXResourceClient is the JMXResource REST client. 
 */
public final class JMXResourceClient implements IRestCollection<JMXResource> {
    private final HttpRestClient<JMXResource> m_restClient;

    /**
     * Creates a new instance of the JMXResourceClient class.
     * @param healthServiceUrl The URL to the health service.
     */
    public JMXResourceClient(String healthServiceUrl) {
        // Rejected eagerly so that a bad URL fails here rather than on the first REST call.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(healthServiceUrl),
                                    "healthServiceUrl cannot be null or empty");
        m_restClient = new HttpRestClient<JMXResource>(healthServiceUrl, SerializationFormat.JSON);
    }

    /**
     * Lists all JMXResources from the health service.
     * @return An iterator over all the available JMXResources.
     */
    public Iterable<JMXResource> list() {
        // Not marked @Override, unlike get, create and update.
        return m_restClient.list(JMXResource.class);
    }

    /**
     * Gets a JMXResource by name from the health service.
     * @param name The name of the JMXResource.
     * @return The JMXResource matching the specified name.
     */
    @Override
    public JMXResource get(String name) {
        return m_restClient.get(name, JMXResource.class);
    }

    /**
     * Creates a new JMXResource with the health service.
     * @param item The new JMXResource.
     */
    @Override
    public void create(JMXResource item) {
        m_restClient.create(item);
    }

    /**
     * Updates an existing JMXResource with the health service.
     * @param item The JMXResource to be updated.
     */
    @Override
    public void update(JMXResource item) {
        m_restClient.update(item);
    }

    /**
     * Deletes an existing JMXResource with the health service.
     * @param name The name of the JMXResource to be deleted.
     */
    public void delete(String name) {
        m_restClient.delete(name);
    }
}
