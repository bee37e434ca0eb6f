/*
 * Tests URServerPluginXmlParser, which turns a plugin.xml descriptor into an AutomationPlugin. The
 * first test reads hello_1's descriptor from the classpath. The others wrap small step definitions
 * in a fixed header through parse(). The checks cover the header, steps, commands, args,
 * environment properties and the UI extension of each property. Malformed descriptors must throw
 * SAXException.
 */
package com.torrotix.air.plugin.server.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandPropertyExtension;
import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class URServerPluginXmlParserTest {

    /**
     * The UR extension of a property holds its UI type, default value and scripted or HTTP source
     * info.
     */
    private static URPluginCommandPropertyExtension ui(Command command, String property) {
        return (URPluginCommandPropertyExtension) command.getPluginProp(property).getExtension();
    }

    private static AutomationPlugin parse(String steps) throws Exception {
        // A fixed header with id p, version 3 and the Connector type; steps is inserted as the
        // rest of the plug-in.
        String xml = "<plugin><header><identifier id='p' name='P' version='3'/><plugin-type>Connector</plugin-type>"
                + "</header>" + steps + "</plugin>";
        return new URServerPluginXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsTheTestPlugin() throws Exception {
        AutomationPlugin plugin;
        try (InputStream in = getClass().getResourceAsStream("/plugins/hello_1/plugin.xml")) {
            plugin = new URServerPluginXmlParser().parse(in);
        }
        assertEquals("com.example.hello", plugin.getId());
        assertEquals(1, plugin.getVersion());
        assertEquals("Greets a person picked from a list.", plugin.getDescription());
        assertEquals(PluginType.Connector, ((PluginExtension) plugin.getExtension()).getType());

        Command hello = plugin.getCommandByName("Say hello");
        assertTrue(((URCommandExtension) hello.getExtension()).isDisplayed());
        assertEquals("Writes a greeting.", hello.getDescription());
        // The execute command is the program followed by its args.
        assertArrayEquals(new String[] { "/bin/sh", "hello.sh" }, hello.getExecuteCommand());
        // An arg given as a file is typed FILE.
        assertEquals(Arg.ArgType.FILE, hello.getCommand().getArgs().get(0).getType());
        assertTrue(hello.getPostProcessingScript().contains("Status"));

        PluginCommandProperty greeting = hello.getPluginProp("greeting");
        assertTrue(greeting.isRequired());
        assertEquals(PluginCommandPropertyUIType.textBox, ui(hello, "greeting").getType());
        assertEquals("Hello", ui(hello, "greeting").getDefaultValue());
        assertEquals(PluginCommandPropertyUIType.secureBox, ui(hello, "token").getType());
        assertFalse(hello.getPluginProp("token").isRequired());
        assertNull(hello.getPluginProp("token").getAllowedValues());
        // Allowed values are kept in descriptor order as value and label pairs.
        assertEquals("[!=Excited, .=Calm]", hello.getPluginProp("mark").getAllowedValues().stream()
                .map((SelectValue v) -> v.getValue() + "=" + v.getLabel()).collect(Collectors.toList()).toString());
        assertEquals("!", ui(hello, "mark").getDefaultValue());
        // The person property gets its choices by running the step named "List names".
        assertEquals("List names", ui(hello, "person").getScriptedPropInfo().getSource());

        Command list = plugin.getCommandByName("List names");
        // The helper step is parsed but not displayed.
        assertFalse(((URCommandExtension) list.getExtension()).isDisplayed());
        assertArrayEquals(new String[] { "/bin/sh", "list.sh" }, list.getExecuteCommand());
    }

    @Test
    void readsArgsAndEnvironment() throws Exception {
        Command step = parse("<step-type name='s' displayed='true'><post-processing/>"
                + "<command program='run'><arg value='-v'/><arg path='lib'/><env property='x'/></command></step-type>")
                .getCommandByName("s");
        // A value attribute becomes a VALUE arg and a path attribute becomes a PATH arg.
        assertEquals("[Arg(-v, VALUE), Arg(lib, PATH)]", step.getCommand().getArgs().toString());
        // Each env element names a property passed to the command's environment.
        assertEquals("[x]", step.getPropertyToEnvironmentList().toString());
    }

    @Test
    void refusesBrokenDescriptors() {
        String post = "<post-processing/>";
        String command = "<command program='run'/>";
        // no command; no displayed step; an arg with two kinds
        assertThrows(SAXException.class, () -> parse("<step-type name='s' displayed='true'>" + post + "</step-type>"));
        // No displayed attribute means the plug-in has no displayed step.
        assertThrows(SAXException.class, () -> parse("<step-type name='s'>" + post + command + "</step-type>"));
        // An arg may carry only one of value, path or file.
        assertThrows(SAXException.class, () -> parse("<step-type name='s' displayed='true'>" + post
                + "<command program='run'><arg value='a' file='b'/></command></step-type>"));
    }

    @Test
    void anHttpSourceTakesNoPasswordFromAnEarlierScriptedSource() throws Exception {
        // Property a is scripted and has a password; property b, which follows it, is an HTTP
        // source with none.
        Command step = parse("<step-type name='s' displayed='true'><properties>"
                + "<property name='a'><property-ui type='scriptedSelectBox'/>"
                + "<scripted-prop-info source='s' dataSourceType='COMMAND' password='secret'/></property>"
                + "<property name='b'><property-ui type='httpSelectBox'/>"
                + "<http-prop-info url='http://h' dataFormat='JSON' labelPath='l' valuePath='v'/></property>"
                + "</properties><post-processing/><command program='run'/></step-type>").getCommandByName("s");
        // Gson leaves null fields out by default, so the absence of "password" shows that b's HTTP
        // info carries no password from a.
        assertFalse(new Gson().toJson(ui(step, "b").getHttpPropInfo()).contains("password"));
    }
}
