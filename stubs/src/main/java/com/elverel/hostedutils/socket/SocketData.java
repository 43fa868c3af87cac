// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.socket;

/**
 * The address of a socket: a host and a port.
 */
public final class SocketData {

    private final String m_host;

    private final int m_port;

    public SocketData(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }
}
