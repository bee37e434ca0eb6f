/*
 * Checks two plugin-command behaviours. The first is that apiEquals counts an attached extension
 * as part of a step's identity. The second is that a post-process script can register several
 * regex callbacks on one scanner, each writing into the shared Properties object.
 */
package com.torrotix.air.plugin_command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin_command.postprocess.PostProcessRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginCommandTest {

    @Test
    void aStepWithoutExtensionDiffersFromOneWithIt() {
        Command plain = new Command("s", "");
        Command extended = new Command("s", "");
        // The extension is built with null arguments, because only its presence matters for the
        // comparison.
        extended.setExtension(new URCommandExtension(null, null));
        assertFalse(plain.apiEquals(extended));
    }

    @Test
    void eachScannerRegexRunsItsOwnCallback(@TempDir File dir) throws Exception {
        File log = new File(dir, "out.log");
        // The pattern '(a)b' matches only the first line and 'c' only the second. The expected
        // "ab" shows the callback gets the whole line, not the captured group.
        Files.writeString(log.toPath(), "ab\nc\n");
        Properties props = new Properties();
        PostProcessRuntime.evaluate(log, props,
                "scanner.register('(a)b', function(n, line) { properties.setProperty('first', line); });"
                + "scanner.register('c', function(n, line) { properties.setProperty('second', line); });"
                + "scanner.scan();", new ByteArrayOutputStream());
        assertEquals("ab", props.getProperty("first"));
        assertEquals("c", props.getProperty("second"));
    }
}
