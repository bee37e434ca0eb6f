/*
 * Adapts a Listener to socket.io's Emitter.Listener by capturing the socket and the event name
 * when it is registered, then passing both to the Listener on each call.
 */
package com.ibm.cloud.torrotix.connect.client;

import io.socket.emitter.Emitter;

public class ListenerWrapper implements Emitter.Listener {

    private final ConnectSocket socket;
    private final Listener listener;
    private final String event;

    ListenerWrapper(ConnectSocket socket, Listener listener, String event) {
        this.socket = socket;
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void call(Object... args) {
        // The raw socket.io arguments are passed through unchanged.
        listener.call(socket, event, args);
    }

}
