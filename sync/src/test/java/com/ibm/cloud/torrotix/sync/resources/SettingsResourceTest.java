/*
 * Stores the sync users pattern over PUT, then checks that GET returns it with the sync id and
 * that it is saved as sync.users in the stored properties.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;

import org.junit.jupiter.api.Test;

class SettingsResourceTest extends SyncTestBase {

    @Test
    void usersAreStored() throws Exception {
        assertEquals(200, api("PUT", "/api/settings", "{\"syncUsers\": \"bob*\"}").statusCode());
        JsonObject json = JsonParser.parseString(api("GET", "/api/settings", null).body()).getAsJsonObject();
        assertEquals("bob*", json.get("syncUsers").getAsString());
        assertEquals(socket.getSyncId(), json.get("syncId").getAsString());
        // The setting reaches the properties file, not just memory.
        assertEquals("bob*", storedProperties().getProperty("sync.users"));
    }
}
