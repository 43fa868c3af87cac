// Stand-in for the maker's health data library, which no registry serves.
package com.elverel.healthdata.rabbitmq;

/**
 * Names a RabbitMQ broker and the fanout exchange that the messages go through.
 */
public final class MessageQueueConfiguration {

    private String m_host = "localhost";
    private int m_port = 5672;
    private String m_virtualHost = "/";
    private String m_userName = "guest";
    private String m_password = "guest";
    private String m_exchangeName;

    public String getHost() {
        return m_host;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public String getVirtualHost() {
        return m_virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        m_virtualHost = virtualHost;
    }

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public String getExchangeName() {
        return m_exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        m_exchangeName = exchangeName;
    }
}
