/*
 * Tests PluginLoader against a TestStore kept in a JUnit temporary folder. Each test builds a zip
 * from a named test plug-in folder and hands it to a new PluginLoader, together with the store's
 * plug-in and integration DAOs and a "repo" subfolder. It then checks the store, the archive and
 * the repo. The store is built before each test and stopped after it, so each test works on its
 * own folder. The start-up test instead points the installation-dir system property at that folder
 * and puts the old value back when it ends.
 */
package com.ibm.cloud.torrotix.sync.plugin.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.TestPlugins;
import com.ibm.cloud.torrotix.sync.TestStore;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginInitialization;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading the test plug-in into the stand-in sync store: new, unchanged, upgrade, older version,
 * broken archives, and staged archives at start.
 */
class PluginLoaderTest {

    /**
     * JUnit makes a new folder for each test, and the store, the repo and every archive live under
     * it.
     */
    @TempDir
    File dir;
    TestStore store;
    ConnectorPluginCloudDao dao;
    IntegrationCloudDao integrationDao;

    @BeforeEach
    void start() throws Exception {
        // Built on this test's own folder, so what one test loads is kept apart from the others.
        store = new TestStore(dir);
        dao = store.pluginDao;
        integrationDao = store.integrationDao;
    }

    @AfterEach
    void stop() {
        // Runs after every test, including failing ones, so the store is always stopped.
        store.stop();
    }

    /**
     * Zips the test plug-in folder's files, except those named in leaveOut.
     */
    File zip(String folder, String... leaveOut) throws Exception {
        // Removing keys through keySet() removes those entries from the map itself, so the zip
        // lacks those files; with no leaveOut names, every file goes in.
        Map<String, String> files = TestPlugins.files(folder);
        files.keySet().removeAll(List.of(leaveOut));
        return TestPlugins.zip(dir, files);
    }

    Plugin load(File zip) throws Exception {
        // A new loader for each call. The zip path is its input, and the repo folder is where an
        // accepted archive is kept.
        return new PluginLoader(dao, integrationDao, new File(dir, "repo"), zip).loadPlugin();
    }

    @Test
    void loadsNewUnchangedAndUpgradedVersions() throws Exception {
        File zip = zip("hello_1");
        Plugin v1 = load(zip);
        // A loaded archive is moved, not copied: the source zip is gone, and the repo holds
        // <pluginId>_<version>.zip and a matching .hash file.
        assertFalse(zip.exists());
        assertTrue(new File(dir, "repo/com.example.hello_1.zip").isFile());
        assertTrue(new File(dir, "repo/com.example.hello_1.hash").isFile());

        Plugin stored = dao.getLatestPluginVersion("com.example.hello");
        assertEquals(v1.getId(), stored.getId());
        assertEquals("1.0.0", stored.getReleaseVersion());
        // The fields of the displayed step are expected in the descriptor's order.
        assertEquals("[greeting, token, mark, person]", stored.getDefaultDisplayableStep().getUICommandDefinition()
                .getFields().stream().map(UIFieldDefinition::getName).collect(Collectors.toList()).toString());
        UIFieldDefinition person = stored.getDefaultDisplayableStep().getUICommandDefinition().getFieldByName("person");
        // The person field draws its choices from the step named "List names".
        assertEquals("List names", person.getPropDef().getScriptedPropInfo().getSource());

        // The same archive again changes nothing.
        assertEquals(v1.getId(), load(zip("hello_1")).getId());
        // Reloading an archive already in the store adds no second plug-in.
        assertEquals(1, dao.getAll().size());

        // An integration bound to version 1 before the upgrade, so the test can see it follow the
        // plug-in to version 2.
        Integration integration = new Integration();
        integration.setName("Greeter");
        integration.setPlugin((ConnectorPlugin) stored);
        integrationDao.create(integration);

        Plugin v2 = load(zip("hello_2"));
        assertNotEquals(v1.getId(), v2.getId());
        // The plug-in version number comes from hello_2's descriptor, and is separate from its
        // release string.
        assertEquals(2L, dao.getLatestPluginVersion("com.example.hello").getPluginVersion());
        assertEquals("2.0.0", dao.getLatestPluginVersion("com.example.hello").getReleaseVersion());
        // The upgrade re-points the existing integration at the new plug-in id.
        assertEquals(v2.getId(), integrationDao.get(integration.getId()).getPlugin().getId());
    }

    @Test
    void refusesBrokenArchivesAndOlderVersions() throws Exception {
        // A zip without plugin.xml fails with a message that names the missing file.
        RuntimeException noDescriptor = assertThrows(RuntimeException.class, () -> load(zip("hello_1", "plugin.xml")));
        assertTrue(noDescriptor.getMessage().contains("plugin.xml"));

        File notZip = new File(dir, "not.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        // A file that is not a zip surfaces as ZipException itself, not wrapped in another
        // exception.
        assertThrows(ZipException.class, () -> load(notZip));

        // A version below the newest one in the store is refused.
        load(zip("hello_2"));
        // After hello_2 is loaded, hello_1 is refused, and the store still holds just the one
        // plug-in.
        RuntimeException older = assertThrows(RuntimeException.class, () -> load(zip("hello_1")));
        assertTrue(older.getMessage().startsWith("Illegal attempt to load an old version"));
        assertEquals(1, dao.getAll().size());
    }

    @Test
    void refusesAPluginWhoseContentsDoNotMatchItsSignature() throws Exception {
        Map<String, String> files = TestPlugins.files("hello_1");
        // The signature is a Base64 SHA-256 digest over the file texts, taken in the map's
        // iteration order before plugin.sig is added.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        files.values().forEach(text -> digest.update(text.getBytes(StandardCharsets.UTF_8)));
        files.put("plugin.sig", Base64.getEncoder().encodeToString(digest.digest()));
        // hello.sh changes after signing, so the contents no longer match the signature; the load
        // must throw and store nothing.
        files.put("hello.sh", "echo changed");
        assertThrows(SignatureException.class, () -> load(TestPlugins.zip(dir, files)));
        assertTrue(dao.getAll().isEmpty());

        // Putting the signed text back under the same key makes the archive match its signature,
        // and it loads.
        files.put("hello.sh", TestPlugins.files("hello_1").get("hello.sh"));
        assertEquals("com.example.hello", load(TestPlugins.zip(dir, files)).getPluginId());
    }

    @Test
    void loadsStagedPluginsAtStart() throws Exception {
        // setProperty answers the previous value, which the finally block restores.
        String before = System.setProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP, dir.getPath());
        try {
            // Staged archives are read from plugins/stage under the installation dir.
            File staged = new File(dir, "plugins/stage/hello_1.zip");
            staged.getParentFile().mkdirs();
            zip("hello_1").renameTo(staged);
            // postConstruct starts loading staged archives; the result may come later, so the next
            // line waits for it.
            new PluginInitialization(dao, integrationDao, new SyncApplication()).postConstruct();
            assertTrue(TestStore.eventually(() -> !dao.getAll().isEmpty()));
            assertEquals("com.example.hello", dao.getAll().get(0).getPluginId());
            // The staged archive is moved out of stage and into plugins/repo.
            assertFalse(staged.exists());
            assertTrue(new File(dir, "plugins/repo/com.example.hello_1.zip").isFile());
        }
        finally {
            // Other tests of this JVM keep their storage dir.
            if (before == null) {
                // System.setProperty rejects a null value, so a property that was unset before is
                // cleared instead.
                System.clearProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP);
            }
            else {
                System.setProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP, before);
            }
        }
    }
}
