package com.ibm.cloud.torrotix.sync.persistence.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.UICommandDefinition;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.resources.CSResource;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtilTest;

import org.junit.jupiter.api.Test;

/**
 * The JSON round trip of the sync store, through the DAOs' own serializers and deserializers.
 */
class IntegrationCloudDaoTest {

    static final String STORE = "http://localhost:1/store";

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void integrationWithSecureValueSurvivesTheStore() throws Exception {
        CryptStringUtilTest.useNewKey();

        ConnectorPlugin plugin = new ConnectorPlugin("com.example.hello", 1L);
        plugin.setName("Hello");
        Command command = new Command(plugin);
        command.setName("Say hello");
        command.setDisplayed(true);
        PropSheetDef def = command.getPropSheetDef();
        def.createPropDef(PropDef.PropDefType.TEXT, "url");
        PropDef secure = def.createPropDef(PropDef.PropDefType.SECURE, "password");
        UICommandDefinition ui = new UICommandDefinition(command);
        UIFieldDefinition field = new UIFieldDefinition(ui);
        field.setName("password");
        field.setOrder(1);
        field.setPropDef(secure);
        ui.addUIFieldDefinition(field);
        command.setUICommandDefinition(ui);
        plugin.addCommand(command);

        // The plug-in as the store gives it back.
        ConnectorPluginCloudDao realPluginDao = new ConnectorPluginCloudDao(STORE);
        ConnectorPlugin stored = realPluginDao.getDeserializer().fromJson(
                realPluginDao.getSerializer().toJson(plugin), ConnectorPlugin.class);
        assertTrue(stored.getCommandByName("Say hello").getPropSheetDef().getPropDef("password").isSecure());
        ConnectorPluginCloudDao pluginDao = mock(ConnectorPluginCloudDao.class);
        when(pluginDao.get(plugin.getId())).thenReturn(stored);

        Integration integration = new Integration();
        integration.setName("Greeter");
        integration.setPlugin(stored);
        CSResource.updatePropSheetFromJson(integration,
                json("{\"properties\": {\"url\": \"http://x\", \"password\": \"s3cret\"}}"));

        IntegrationCloudDao dao = new IntegrationCloudDao(STORE, new ConnectorPluginRefTypeAdapter(pluginDao));
        String sent = dao.getSerializer().toJson(integration);
        assertFalse(sent.contains("s3cret"));
        Integration back = dao.getDeserializer().fromJson(sent, Integration.class);

        assertEquals(integration.getId(), back.getId());
        assertEquals("Greeter", back.getName());
        assertEquals(stored, back.getPlugin());
        assertEquals("http://x", back.getPropSheet().getPropValue("url"));
        assertEquals("s3cret", back.getPropSheet().getPropValue("password"));

        // The UI sends the mask back for an unchanged secure value.
        CSResource.updatePropSheetFromJson(back,
                json("{\"propSheet/url\": \"http://y\", \"propSheet/password\": \"****\"}"));
        assertEquals("http://y", back.getPropSheet().getPropValue("url"));
        assertEquals("s3cret", back.getPropSheet().getPropValue("password"));
    }
}
