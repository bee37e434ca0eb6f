/*
 * Reads the stream once as UTF-8 text, parses it, and picks the schema versions from the one named
 * by the root element's xmlns attribute up to the newest. The text is checked against that first
 * version's XSD and its extra rules. The DOM is then translated one version at a time, and each
 * result is checked against the next version's XSD. The final, newest-version document is
 * returned.
 */
package com.torrotix.air.plugin_command.schema_migration;

import com.torrotix.commons.xml.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates a descriptor document against the schema version its root element's default
 * namespace (xmlns) names, then translates it up to the newest version of the chain.
 */
public class SchemaDocValidator {

    private final SchemaVersionDescriptorChain chain;

    public SchemaDocValidator(SchemaVersionDescriptorChain chain) {
        this.chain = chain;
    }

    public Document validateAndTransform(InputStream docStream) throws IOException, SchemaValidationException {
        // The text is kept because the first version's validator checks text, while the later
        // versions check the DOM.
        String docText = IOUtils.toString(docStream, StandardCharsets.UTF_8);
        Document document;
        try {
            document = DOMUtils.loadDocument(new ByteArrayInputStream(docText.getBytes(StandardCharsets.UTF_8)));
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }

        String namespace = document.getDocumentElement().getAttribute("xmlns");
        List<SchemaVersionDescriptor> versions = chain.getDescriptorsFrom(namespace);
        if (versions.isEmpty()) {
            // The message names the root element so the caller can tell which document failed.
            throw new SchemaValidationException("Unknown schema namespace '" + namespace + "' on element "
                    + document.getDocumentElement().getNodeName());
        }

        SchemaVersionDocValidator validator = versions.get(0).getDocValidator();
        validator.validateDocAgainstSchema(docText);
        validator.validateDocBeyondSchema(docText);
        // Example: starting at version 1 of three, version 1's translator feeds version 2's check,
        // then version 2's feeds version 3's. Only version 1's beyond-schema rules run.
        for (int i = 1; i < versions.size(); i++) {
            document = versions.get(i - 1).getDocVersionTranslator().translate(document);
            versions.get(i).getDocValidator().validateDocAgainstSchema(document);
        }
        return document;
    }
}
