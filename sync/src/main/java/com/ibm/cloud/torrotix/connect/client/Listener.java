package com.ibm.cloud.torrotix.connect.client;

/**
 * Generic Connect listener
 *
 */
public interface Listener {

    /**
     * Call the listener
     *
     * @param socket - the socket the event was received on
     * @param event - the event name
     * @param args - arguments automatically parsed as objects by the underlying
     *               socketio library
     */
    public void call(ConnectSocket socket, String event, Object... args);

}
