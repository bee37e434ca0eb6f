/*
 * Reads the plugin.xml descriptor from a plugin archive, validates and transforms it through the
 * schema chain, then checks that the files it refers to exist inside the archive. The archive is
 * closed when the method ends, whether it succeeds or throws, so callers must not use the ZipFile
 * afterwards.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.validation.PluginCommandPathValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class PluginValidator {
    public Document validateAndTransform(ZipFile pluginZipFile) throws IOException, SchemaValidationException, XPathExpressionException, DOMException {
        Document pluginXmlDoc = null;
        
        try {
            ZipEntry pluginXmlEntry = pluginZipFile.getEntry(PluginSchemaDocValidator.HANDLER_DESCRIPTOR_FILE);
            InputStream pluginXmlInput = pluginZipFile.getInputStream(pluginXmlEntry);
            // The path checks below run on this returned document, so schema validation has to
            // come first.
            pluginXmlDoc = new PluginSchemaDocValidator().validateAndTransform(pluginXmlInput);
            
            PluginCommandPathValidator commandPathValidator = new PluginCommandPathValidator(pluginZipFile);
            
            // Each XPath selects a file or path attribute wherever its element appears; a failing
            // expression is rewrapped as a schema error.
            try {
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//validation/@file", "validation");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//command/@file", "command");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//command/arg/@file", "argument");
                commandPathValidator.assertRelativePathFilesExist(pluginXmlDoc, "//command/arg/@path", "argument");
                commandPathValidator.assertRelativeFilesExist(pluginXmlDoc, "//env/@file", "environment");
                commandPathValidator.assertRelativePathFilesExist(pluginXmlDoc, "//env/@path", "environment");
            }
            catch (XPathExpressionException e) {
                throw new SchemaValidationException(e);
            }
        }
        finally {
            // Closing the ZipFile also closes the descriptor stream that was opened from it.
            pluginZipFile.close();
        }
        
        return pluginXmlDoc;
    }
}
