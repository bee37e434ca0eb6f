package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.connect.client.ConnectSocket;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the results of cloud work back over the socket it came from.
 */
public class CloudWorkRequester {
    public static final String EVENT_WORK_RESULT = "work_result";

    private static final Logger log = LoggerFactory.getLogger(CloudWorkRequester.class);

    private final ConnectSocket socket;

    public CloudWorkRequester(ConnectSocket socket) {
        this.socket = socket;
    }

    /**
     * Emits {"id", "status", "description"}. Errors are logged, never thrown.
     */
    public void sendResult(String id, WorkResult result) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("status", result.status.name());
            json.put("description", result.description);
            socket.emit(EVENT_WORK_RESULT, json);
        }
        catch (Exception e) {
            log.error("Could not send the result of cloud work " + id, e);
        }
    }
}
