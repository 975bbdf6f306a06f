/*
 * Processes an xs:include element: it requires schemaLocation, reuses a document already compiled
 * for the same absolute location and the including document's target namespace, and otherwise
 * resolves and reads the document. Unlike an import, the read passes this element as referrer,
 * links the included XSDSchema back to it, and records the system id with the compiler once the
 * read is done. A location that cannot be resolved or an I/O failure leaves an empty no-namespace
 * schema so compilation can continue; any other read failure is reported and rethrown.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.type.SchemaException;

public class XSDInclude extends AnnotationParent {

    /**
     * Null when schemaLocation is missing or the include is cyclic; an empty no-namespace schema
     * when the document cannot be resolved or located.
     */
    private PreparedSchema includedSchema;

    /**
     * Validate the attributes on an element node, and load the included schema document.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return; // error already reported
        }

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

        String documentBase = getBaseURI();
        try {
            String location = ResolveURI.makeAbsolute(schemaLocation, documentBase).toString();
            // The key combines the absolute location with the including document's target
            // namespace, so one file included from documents with different target namespaces is
            // compiled separately for each.
            XSDSchema existing = manager.getExistingSchemaDocument(location, getXSDSchema().getTargetNamespace());
            if (existing != null) {
                includedSchema = existing.getSchema();
                return;
            }
        } catch (URISyntaxException err) {
            // ignore it, no harm done.
        }

        Source source;
        try {
            // The last argument is null here, whereas XSDImport passes the namespace it expects.
            source = SchemaReader.getSource(getBaseURI(), schemaLocation, manager.getPipelineConfiguration(), null);
        } catch (SchemaException err) {
             // Attaching this element as locator makes the reported error point at the xs:include
             // instead of at the resolver.
             err.setLocator(this);
            error(err);
            includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
            // we couldn't resolve the schema location - continue with the rest of the schema
            return;
        }

        
        if (source != null) {
            // A cycle is only a warning and leaves includedSchema null, so the remaining content
            // of the including document is still processed.
            if (manager.isBeingRead(source.getSystemId())) {
                // Cyclic include
                warning("Module " + source.getSystemId() + " includes itself recursively");
                return;
            }
            try {
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // Passing this element as referrer gives the reader the including element.
                SchemaDocument includedDocument = SchemaReader.read(source, compiler, pipe, this);
                XSDSchema includedXSDSchema = includedDocument.getXSDSchema();
                includedXSDSchema.setReferrer(this);
                includedSchema = includedXSDSchema.getSchema();
                // Recorded only after a successful read, under the same system id that isBeingRead
                // checks.
                manager.markAsRead(source.getSystemId(), includedXSDSchema);
            } catch (SchemaException e) {
                Throwable cause = e.getException();
                if (cause instanceof IOException) {   // can actually be FileNotFound, UnknownHost, etc
                    warning("Included schema document " + schemaLocation + " cannot be located: " +
                            cause.getClass().getName() + " (" + cause.getMessage() + ")");
                    includedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
                } else {
                    error("Failed to process included schema document " + schemaLocation);
                    // Rethrowing ends processing of the including document as well; only a missing
                    // document is tolerated.
                    throw e;
                }
            }
        }
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }

}
