package com.elverel.model.healthservice.runner;

import com.elverel.model.healthservice.HealthServiceException;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds ports in a range that are free on this machine, for the command and debug ports of the
 * Health Runners. Each search starts after the port found last, so calls made before either port
 * is bound still hand out different ports.
 */
public final class PortDetector
{
    //region Fields
    
    private final int m_minPort;
    /**
     * A port found by one call is not the first one tried by the next call. Repeats happen only
     * after the search has wrapped around the whole range.
     */
    private final int m_maxPort;
    /**
     * Always lies within minPort..maxPort, and starts at minPort.
     */
    private int m_nextPort;
    
    //endregion
    
    //region Ctor
    
    public PortDetector(int minPort, int maxPort)
    {
        m_minPort = minPort;
        m_maxPort = maxPort;
        m_nextPort = minPort;
    }
    
    //endregion
    
    //region Public Methods
    
    /**
     * @return A port of the range that is free on this machine.
     * @throws HealthServiceException when no port of the range is free.
     */
    public synchronized int findAvailablePort()
    {
        // Example: for the range 9000..9002 each port is tried at most once per call, so there are
        // 3 tries. When maxPort is below minPort the count is zero or negative, and the call
        // throws at once.
        final int numberOfPorts = m_maxPort - m_minPort + 1;
        for (int i = 0; i < numberOfPorts; i++)
        {
            final int port = m_nextPort;
            // Advanced before the port is checked, and wraps from maxPort back to minPort, so 9002
            // is followed by 9000.
            m_nextPort = (port == m_maxPort) ? m_minPort : port + 1;
            if (isPortAvailable(port))
            {
                return port;
            }
        }
        
        final String errorMessage = String.format(
            "No port is available between: %d and: %d", m_minPort, m_maxPort);
        throw new HealthServiceException(errorMessage);
    }
    
    //endregion
    
    //region Private Methods
    
    private static boolean isPortAvailable(int port)
    {
        // Binding and closing at once only shows that the port was free at this moment. It is
        // released before the return.
        try (ServerSocket serverSocket = new ServerSocket(port))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    //endregion
}
