/*
 * Validates the documents of one schema version by building a W3C XML Schema from the XSD files a
 * subclass names and running its validator. The input can be a stream, a DOM or a string. Parse
 * and I/O errors, and missing schema files, all surface as SchemaValidationException. Subclasses
 * supply the file names, their namespaces and the checks the XSD can't express.
 */
package com.torrotix.air.plugin_command.schema_migration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates documents of one schema version against the XSD files it names, which are read from
 * the root of the class path.
 */
public abstract class SchemaVersionDocValidator {

    public void validateDocAgainstSchema(InputStream docStream) throws SchemaValidationException {
        validate(new StreamSource(docStream));
    }

    public void validateDocAgainstSchema(Document document) throws SchemaValidationException {
        validate(new DOMSource(document));
    }

    public void validateDocAgainstSchema(String docText) throws SchemaValidationException {
        // The text is encoded as UTF-8 bytes before it is parsed.
        validateDocAgainstSchema(new ByteArrayInputStream(docText.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks rules the XSD cannot express.
     */
    public abstract void validateDocBeyondSchema(String docText) throws SchemaValidationException;

    /**
     * The namespaces of the schema files, in the order of getSchemaFileNames.
     */
    protected abstract List<String> getSchemaNamespaceURIs();

    protected abstract List<String> getSchemaFileNames();

    private void validate(Source source) throws SchemaValidationException {
        try {
            // The schema is rebuilt, and its files read again, on every validation.
            getSchema().newValidator().validate(source);
        }
        catch (SAXException | IOException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
    }

    private Schema getSchema() throws SAXException, SchemaValidationException {
        List<String> fileNames = getSchemaFileNames();
        Source[] sources = new Source[fileNames.size()];
        for (int i = 0; i < sources.length; i++) {
            // The leading slash looks the name up from the class path root rather than from this
            // class's package.
            URL url = SchemaVersionDocValidator.class.getResource("/" + fileNames.get(i));
            if (url == null) {
                throw new SchemaValidationException("Schema file not found: " + fileNames.get(i));
            }
            // Building the source from the URL gives it a system id, so relative includes and
            // imports in the XSD resolve next to it.
            sources[i] = new StreamSource(url.toExternalForm());
        }
        // All the files are compiled into one schema, in the order of getSchemaFileNames.
        return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
    }
}
