// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils.socket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

/**
 * Opens and closes client sockets.
 */
public final class SocketFactory {

    /**
     * Opens a socket connected to the given address.
     * @throws UncheckedIOException when it can not be connected
     */
    public static Socket create(SocketData socketData) {
        try {
            return new Socket(socketData.getHost(), socketData.getPort());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to connect to " + socketData.getHost() + ":"
                                           + socketData.getPort(), e);
        }
    }

    public static void destroyObject(SocketData socketData, Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // The socket is closed either way.
        }
    }

    private SocketFactory() {
    }
}
