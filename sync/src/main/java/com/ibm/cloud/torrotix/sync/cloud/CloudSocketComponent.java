/*
 * Holds the one socket connection from this sync to the cloud, built from the sync id and token
 * read from SyncApplicationProperties. At startup a socket is made only when both values are
 * present. setRegistration persists a new token, registrar and name, closes the current socket and
 * builds a fresh one. connect, disconnect and setRegistration are all synchronized on this
 * component, so a reconnect cannot interleave with another one or with shutdown.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.connect.client.ConnectSocket;
import com.ibm.cloud.torrotix.connect.client.Listeners;
import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The sync's registration with its cloud and its socket to the cloud. The socket is built with the
 * sync id and token, so it is built again when the registration changes.
 */
@Component
public class CloudSocketComponent {
    public static final Logger log = LoggerFactory.getLogger(CloudSocketComponent.class);

    private final String socketUrl;
    private final IWorkListener workListener;
    private ConnectSocket socket;

    /**
     * SyncApplication is injected so that sync.properties is loaded before this is used.
     */
    @Autowired
    public CloudSocketComponent(SyncApplication app, IWorkListener workListener,
            @Value("${cloudSocketUrl}") String socketUrl) {
        this.workListener = workListener;
        this.socketUrl = socketUrl;
    }

    /**
     * Runs after constructor injection. An unregistered sync gets no socket here and stays without
     * one until setRegistration is called.
     */
    @PostConstruct
    public void postConstruct() {
        if (isRegistered()) {
            connect();
        }
    }

    @PreDestroy
    public synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Missing, empty and whitespace-only values all count as unregistered.
     */
    public boolean isRegistered() {
        return StringUtils.isNotBlank(getSyncId()) && StringUtils.isNotBlank(getSyncToken());
    }

    public String getSyncId() {
        return SyncApplicationProperties.getProperties().getProperty(SyncApplicationProperties.SYNC_ID);
    }

    public String getSyncToken() {
        return SyncApplicationProperties.getProperties().getProperty(SyncApplicationProperties.SYNC_TOKEN);
    }

    /**
     * Stores the registration in sync.properties and connects the socket with the new token.
     */
    public synchronized void setRegistration(String syncToken, String registrar, String name)
            throws IOException {
        // The sync id is not written here; connect uses whatever id the properties already hold,
        // together with the new token.
        Properties props = SyncApplicationProperties.getProperties();
        props.setProperty(SyncApplicationProperties.SYNC_TOKEN, syncToken);
        props.setProperty(SyncApplicationProperties.SYNC_REGISTRAR, registrar);
        props.setProperty(SyncApplicationProperties.SYNC_NAME, name);
        SyncApplicationProperties.writeProperties();
        // Without this, connect would overwrite the field and the socket built with the old token
        // would never be disconnected.
        disconnect();
        connect();
    }

    /**
     * Any failure, from a malformed socketUrl to a failed build or connect, is logged and not
     * rethrown. If the URI or build step fails, the field keeps the previous socket.
     */
    private synchronized void connect() {
        try {
            // Work is requested through the same listener both when the socket connects and on
            // each work-available notice. Items that arrive go to the injected workListener.
            socket = ConnectSocket.builder()
                    .uri(new URI(socketUrl))
                    .id(getSyncId())
                    .token(getSyncToken())
                    .onConnect(Listeners.EMIT_GET_WORK)
                    .onWorkAvailable(Listeners.EMIT_GET_WORK)
                    .onWork(workListener)
                    .onError(Listeners.ERROR_LOGGING)
                    .onDisconnect(Listeners.INFO_LOGGING)
                    .build();
            log.info("Connecting to the cloud socket " + socketUrl);
            socket.connect();
        }
        catch (Exception e) {
            log.error("Could not connect to the cloud socket " + socketUrl, e);
        }
    }
}
