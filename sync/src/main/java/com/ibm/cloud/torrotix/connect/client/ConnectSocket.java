/*
 * Wraps a socket.io client that is limited to the websocket transport and turns its callbacks into
 * calls on the simpler Listener interface. The Builder collects a URI, optional credentials and up
 * to five listeners, and build() creates the socket, sets up authentication first and then
 * attaches the listeners. Each listener is wrapped in a ListenerWrapper so that it receives this
 * ConnectSocket and the event name along with the raw arguments. build() never calls connect(), so
 * callers connect once setup is done.
 */
package com.ibm.cloud.torrotix.connect.client;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic connect socket abstraction
 *
 */
public class ConnectSocket {
    /**
     * Event names exchanged with the server; they are package-private so that Listeners can emit
     * get_work, while the other three are bound by build().
     */
    static final String EVENT_GET_WORK = "get_work";
    static final String EVENT_WORK_AVAILABLE = "work_available";
    static final String EVENT_WORK = "work";
    static final String EVENT_ERROR = "error_message";

    /**
     * The underlying socket.io client; connect, emit, listener registration and the transport hook
     * all go through it.
     */
    protected final Socket socket;

    /**
     * Create a new socket builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private URI uri;
        private String endpointId;
        private String token;

        private Listener connectListener;
        private Listener disconnectListener;
        private Listener workAvailableListener;
        private Listener workListener;
        private Listener errorListener;

        /**
         * Set the socket URI
         */
        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Set the endpoint ID
         */
        public Builder id(String endpointId) {
            this.endpointId = endpointId;
            return this;
        }

        /**
         * Set the token
         */
        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder onConnect(Listener listener) {
            this.connectListener = listener;
            return this;
        }
        public Builder onDisconnect(Listener listener) {
            this.disconnectListener = listener;
            return this;
        }
        public Builder onWorkAvailable(Listener listener) {
            this.workAvailableListener = listener;
            return this;
        }
        public Builder onWork(Listener listener) {
            this.workListener = listener;
            return this;
        }
        public Builder onError(Listener listener) {
            this.errorListener = listener;
            return this;
        }

        /**
         * Construct the socket and attach all listeners
         */
        public ConnectSocket build() throws Exception {
            ConnectSocket socket = new ConnectSocket(uri);

            // setup authentication
            if (endpointId != null || token != null) {
                socket.configureAuthentication(endpointId, token);
            }

            // Each listener is registered only if it was set, so events without a listener have no
            // handler.
            if (connectListener != null) {
                socket.on(Socket.EVENT_CONNECT, connectListener);
            }
            if (disconnectListener != null) {
                socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            }
            if (workAvailableListener != null) {
                socket.on(EVENT_WORK_AVAILABLE, workAvailableListener);
            }
            if (workListener != null) {
                socket.on(EVENT_WORK, workListener);
            }
            if (errorListener != null) {
                socket.on(EVENT_ERROR, errorListener);
            }

            return socket;
        }
    }

    protected ConnectSocket(URI uri) {
        IO.Options opts = new IO.Options();
        // Restricting the client to websocket means a failed websocket connection does not fall
        // back to long polling.
        opts.transports = new String[] { "websocket" };
        this.socket = IO.socket(uri, opts);
    }

    /**
     * Connect this socket
     */
    public void connect() {
        socket.connect();
    }

    public boolean connected() {
        return socket.connected();
    }

    /**
     * Disconnect this socket
     */
    public void disconnect() {
        socket.disconnect();
    }

    /**
     * Emit an event for this socket
     */
    public void emit(String event, Object... args) {
        // The varargs array is passed to the client's varargs emit, so each element is sent as a
        // separate event argument.
        socket.emit(event, args);
    }

    /**
     * Add a listener to this socket
     */
    public void on(String event, Listener listener) {
        // Every call adds a new wrapper, so registering the same listener twice for one event
        // makes it run twice.
        socket.on(event, new ListenerWrapper(this, listener, event));
    }

    /**
     * Configure the socket to send the endpoint ID (endpoint_id)
     * and token with every transport request as the
     * Authorization header.
     */
    public void configureAuthentication(
            String endpointId, String token) throws JSONException {
        //
        // Create json of endpoint_id, token object
        // encoded in base64 and sent as the
        // Authorization header
        //
        final String encodedAuthHeader =
                getAuthorizationHeader(endpointId, token);

        // The header map holds a list of values per name, so the encoded header is wrapped in a
        // one-element list that every transport shares.
        final List<String> encodedAuthHeaders = new ArrayList<>();
        encodedAuthHeaders.add(encodedAuthHeader);

        // the header is set on every new transport
        // through its requestHeaders event handler
        socket.io().on(Manager.EVENT_TRANSPORT,
                new Emitter.Listener() {
            public void call(final Object... args) {
                // The Manager passes the newly created transport as the first argument.
                final Transport transport = (Transport)args[0];
                transport.on(Transport.EVENT_REQUEST_HEADERS,
                        new Emitter.Listener() {
                    public void call(final Object... args) {
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> headers =
                            (Map<String, List<String>>)args[0];
                        // put replaces any Authorization values already in the map.
                        headers.put("Authorization", encodedAuthHeaders);
                    }
                });
            }
        });
    }

    String getAuthorizationHeader(
            final String endpointId,
            final String token) throws JSONException {

        final JSONObject jsonAuthHeader = new JSONObject();
        // org.json removes a key when its value is null, so when only one credential is given the
        // JSON holds only that field.
        jsonAuthHeader.put("endpoint_id", endpointId);
        jsonAuthHeader.put("token", token);

        // The JSON text is turned into bytes using the platform default charset before it is
        // Base64 encoded.
        final byte[] bytes = jsonAuthHeader.toString().getBytes();
        final String encodedAuthHeader =
                Base64.encodeBase64String(bytes);

        return encodedAuthHeader;
    }
}
