package com.ibm.cloud.torrotix.sync.persistence.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.TestStore;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.UICommandDefinition;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.resources.CSResource;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtilTest;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Integrations and plug-ins kept in the stand-in sync store.
 */
class IntegrationCloudDaoTest {

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void integrationWithSecureValueSurvivesTheStore(@TempDir File dir) throws Exception {
        CryptStringUtilTest.useNewKey();
        TestStore store = new TestStore(dir);
        try {
            roundTrip(store.pluginDao, store.integrationDao);
        }
        finally {
            store.stop();
        }
    }

    void roundTrip(ConnectorPluginCloudDao pluginDao, IntegrationCloudDao dao) {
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

        pluginDao.create(plugin);
        ConnectorPlugin stored = pluginDao.get(plugin.getId());
        assertTrue(stored.getCommandByName("Say hello").getPropSheetDef().getPropDef("password").isSecure());

        Integration integration = new Integration();
        integration.setName("Greeter");
        integration.setPlugin(stored);
        CSResource.updatePropSheetFromJson(integration,
                json("{\"properties\": {\"url\": \"http://x\", \"password\": \"s3cret\"}}"));

        assertFalse(dao.getSerializer().toJson(integration).contains("s3cret"));
        dao.create(integration);
        Integration back = dao.get(integration.getId());

        assertEquals("Greeter", back.getName());
        assertEquals("Say hello", back.getPlugin().getDefaultDisplayableStep().getName());
        assertEquals("http://x", back.getPropSheet().getPropValue("url"));
        assertEquals("s3cret", back.getPropSheet().getPropValue("password"));

        // The UI sends the mask back for an unchanged secure value.
        CSResource.updatePropSheetFromJson(back,
                json("{\"propSheet/url\": \"http://y\", \"propSheet/password\": \"****\"}"));
        dao.update(back);
        back = dao.get(integration.getId());
        assertEquals("http://y", back.getPropSheet().getPropValue("url"));
        assertEquals("s3cret", back.getPropSheet().getPropValue("password"));
    }
}
