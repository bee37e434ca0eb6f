/*
 * Checks paths named in a plug-in descriptor against the entries of the plug-in zip. Each assert
 * method runs an XPath over the descriptor DOM and takes the node value of every match as an
 * archive-relative path. It throws SchemaValidationException at the first path that is missing.
 * One method requires a file entry; the other accepts a file or a folder.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Checks that the files and folders a plug-in descriptor names exist in the plug-in archive.
 */
public class PluginCommandPathValidator {

    private final ZipFile pluginZip;

    public PluginCommandPathValidator(ZipFile pluginZip) {
        this.pluginZip = pluginZip;
    }

    /**
     * Each value the XPath selects must name a file entry of the archive.
     */
    public void assertRelativeFilesExist(Document doc, String xpath, String kind)
            throws XPathExpressionException, SchemaValidationException {
        NodeList nodes = select(doc, xpath);
        for (int i = 0; i < nodes.getLength(); i++) {
            // getNodeValue gives text only for attribute and text nodes, so the XPath must select
            // those rather than elements.
            String path = nodes.item(i).getNodeValue();
            ZipEntry entry = pluginZip.getEntry(path);
            // An entry that exists but is a directory is rejected just like a missing one.
            if (entry == null || entry.isDirectory()) {
                throw new SchemaValidationException("The " + kind + " file " + path + " is not in the plug-in");
            }
        }
    }

    /**
     * Each value the XPath selects must name a file or folder of the archive.
     */
    public void assertRelativePathFilesExist(Document doc, String xpath, String kind)
            throws XPathExpressionException, SchemaValidationException {
        NodeList nodes = select(doc, xpath);
        for (int i = 0; i < nodes.getLength(); i++) {
            String path = nodes.item(i).getNodeValue();
            if (!hasPath(path)) {
                throw new SchemaValidationException("The " + kind + " path " + path + " is not in the plug-in");
            }
        }
    }

    private boolean hasPath(String path) {
        // A zip may have no entry for a folder that only its files imply, so a folder counts as
        // present when any entry name starts with it plus a slash. For the path "lib", entries
        // "lib" and "lib/x.jar" match, but "library.txt" does not.
        String folder = path.endsWith("/") ? path : path + "/";
        // Every entry is scanned again for each path, so the cost grows with the archive size
        // times the number of paths checked.
        for (Enumeration<? extends ZipEntry> entries = pluginZip.entries(); entries.hasMoreElements();) {
            String name = entries.nextElement().getName();
            if (name.equals(path) || name.startsWith(folder)) {
                return true;
            }
        }
        return false;
    }

    private NodeList select(Document doc, String xpath) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
    }
}
