/*
 * Validates server plugin descriptors for schema version 1, combining a base schema with an
 * extension schema. A stream is checked by parsing it with the server plugin XML parser, while a
 * DOM document is first serialized to text and passed to the inherited string check. The two
 * protected lists supply the schema files and namespaces to the superclass.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin.server.xml.URServerPluginXmlParser;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class URV1PluginServerSchemaVersionDocValidator extends SchemaVersionDocValidator {
    /**
     * Name of the XSD document that defines the schema.
     */
    public static final String SCHEMA_FILE = "plugin_server_v1.xsd";
    public static final String SCHEMA_EXT_FILE = "plugin_server_ext_v1.xsd";
    
    /**
     * The XSD namespace.
     */
    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginXMLSchema_v1";
    public static final String SCHEMA_EXT_NAMESPACE = "http://www.torrotix.com/PluginServerXMLSchema_v1";
    
    @Override
    public void validateDocAgainstSchema(InputStream docStream)
            throws SchemaValidationException {
        // A null stream fails at once with NullPointerException rather than being wrapped as a
        // schema error.
        if (docStream == null) {
            throw new NullPointerException("DocStream can't be null.");
        }
        
        URServerPluginXmlParser parser = new URServerPluginXmlParser();
        try {
            parser.parse(docStream);
        }
        catch (Exception e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }

    @Override
    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;
        try {
            // A transformer made without a stylesheet copies the document unchanged, so this step
            // only turns the DOM into XML text.
            trans = transfac.newTransformer();
        }
        catch (TransformerConfigurationException e1) {
            throw new SchemaValidationException(e1);
        }
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(document);
        try {
            trans.transform(source, result);
        }
        catch (TransformerException e) {
            throw new SchemaValidationException(e);
        }
        // Calls the String overload, which this class doesn't declare, so the inherited version
        // does the check.
        String xmlString = sw.toString();
        
        validateDocAgainstSchema(xmlString);
    }

    @Override
    public void validateDocBeyondSchema(String docText) throws SchemaValidationException {
    }
    
    @Override
    protected List<String> getSchemaNamespaceURIs() {
        // A new list is built on each call; the extension entry comes first in both lists, so
        // positions line up between namespaces and file names.
        List<String> schemaNamespaceList = new ArrayList<String>();
        
        schemaNamespaceList.add(SCHEMA_EXT_NAMESPACE);
        schemaNamespaceList.add(SCHEMA_NAMESPACE);
        
        return schemaNamespaceList;
    }
    
    @Override
    protected List<String> getSchemaFileNames() {
        List<String> schemaFileNameList = new ArrayList<String>();
        
        schemaFileNameList.add(SCHEMA_EXT_FILE);
        schemaFileNameList.add(SCHEMA_FILE);
        
        return schemaFileNameList;
    }
}
