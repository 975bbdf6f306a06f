/*
 * Processes an xs:import element: it checks the attributes, decides whether and from where a
 * schema document for the named namespace should be loaded, and stores the result for
 * getImportedSchema. prepareAttributes is a chain of early exits. It first reuses a document
 * already compiled for the same absolute location, then rejects a namespace equal to the importing
 * document's target. Next it skips cyclic, sealed or already-handled namespaces according to the
 * configuration's namespace status, and builds the XML and XSI namespace schemas in code.
 * Otherwise it finds a source from the location, a bundled resource or the SchemaURIResolver.
 * After a read with no errors, the configuration's schema for the namespace is removed, and the
 * new one is added only if both namespace checks pass.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StandardEntityResolver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSDImport extends AnnotationParent {

    /**
     * Stays null when the import is skipped: no attributes, a location that cannot be resolved, a
     * cycle, a sealed or already-known namespace, or a failed namespace check. It becomes an empty
     * SingleNamespaceSchema when the resolver finds nothing or the read fails.
     */
    private PreparedSchema importedSchema;

    /**
     * Validate the attributes on an element node, and load the imported schema document.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {


        AttributeMap atts = attributes();
        String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");  // may be null

        // With neither attribute there is nothing to locate, so nothing is loaded and
        // importedSchema stays null.
        if (schemaLocation==null && namespace==null) {
            return;
        }

        XSDSchema thisSchemaDocument = getXSDSchema();

        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler manager = thisSchemaDocument.getSchemaCompiler();

        // From here on an absent namespace attribute means no namespace, held as the empty string
        // for every comparison and lookup below.
        if (namespace == null) {
            namespace = "";
        }

        String documentBase = getBaseURI();
        if (schemaLocation!=null) {
            try {
                String location = ResolveURI.makeAbsolute(schemaLocation, documentBase).toString();
                XSDSchema existing = manager.getExistingSchemaDocument(location, namespace);
                if (existing != null) {
                    importedSchema = existing.getSchema();
                    return;
                }
            } catch (URISyntaxException err) {
                // ignore it, no harm done.
            }
        }

        Source source = null;
        if (schemaLocation != null) {
            try {
                // A location that cannot be turned into a source is reported and ends the import,
                // leaving importedSchema null.
                source = SchemaReader.getSource(documentBase, schemaLocation, manager.getPipelineConfiguration(), namespace);
            } catch (SchemaException err) {
                error("xs:import failed: " + err.getMessage());
                return;
            }
        }

        // The no-namespace case counts too: an import with no namespace attribute inside a
        // no-namespace schema document is rejected here.
        if (namespace.equals(thisSchemaDocument.getTargetNamespace())) {
            error("The namespace attribute in the xs:import element cannot be the same as the targetNamespace of the containing schema");
            return;
        }

        // This guards against A importing B importing A; returning avoids reading a document that
        // is still open further up the chain.
        if (source != null && manager.isBeingRead(source.getSystemId())) {
            // Cyclic imports: silently let it go
            return;
        }

        // NAMESPACE_UNDER_CONSTRUCTION means the namespace is being processed, NAMESPACE_KNOWN
        // that its components are already available, and NAMESPACE_SEALED that the import is
        // abandoned silently. Only the multiple-imports feature lets a document be read again in
        // the first two cases.
        int status = config.getNamespaceStatus(namespace);
        if (status == PreparedSchema.NAMESPACE_UNDER_CONSTRUCTION) {
            if (source != null && (manager.isBeingRead(source.getSystemId()) ||
                    config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS))) {
                // allow the schema imports to be nested
            } else {
                // The warning appears only when a location was given; an import by namespace alone
                // is dropped without a message. The hint about the option is left out for the XML
                // namespace.
                if (schemaLocation != null) {
                    String message = "The schema document at " + schemaLocation + " is not being read because " +
                            "schema components for this namespace are already being processed";
                    if (!namespace.equals(NamespaceConstant.XML)) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
        } else if (status == PreparedSchema.NAMESPACE_SEALED) {
            return;
        } else if (status == PreparedSchema.NAMESPACE_KNOWN) {
            // Without the multiple-imports feature, a second import of a known namespace is
            // ignored; with it, control falls through and the document is read again.
            if (!config.getBooleanProperty(Feature.MULTIPLE_SCHEMA_IMPORTS)) {
                if (schemaLocation != null) {
                    String message = "The schema document at " + schemaLocation + " is not being read because " +
                            "schema components for this namespace are already available";
                    if (!namespace.equals(NamespaceConstant.XML)) {
                        message += ". To force the schema document to be read, set --multipleSchemaImports:on";
                    }
                    warning(message);
                }
                return;
            }
            // otherwise we go ahead and re-read the schema document, potentially overwriting imported schema components
        }


        // The XML namespace schema is built in rather than read, whether the location is absent or
        // one of the two well-known locations. When status is NAMESPACE_KNOWN it is already present, so
        // importedSchema stays null.
        if (namespace.equals(NamespaceConstant.XML) &&
                (schemaLocation == null ||
                 schemaLocation.equals("http://www.w3.org/2001/xml.xsd") ||
                 schemaLocation.equals("http://www.w3.org/2001/03/xml.xsd"))
                ) {
            // build the schema for the XML namespace
            if (status != PreparedSchema.NAMESPACE_KNOWN) {
                // Registered straight away, so the removal and namespace checks at the end of the
                // method are never applied to this built-in schema.
                importedSchema = XMLNamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
            }
            return;
        }

        if (schemaLocation == null) {
            if (namespace.equals("http://www.w3.org/2001/XMLSchema-instance")) {
                // Built in code only when no location is given; an XSI import with a location is
                // read like any other document.
                importedSchema = XSINamespaceSchema.buildSchema(config);
                config.addSchema(importedSchema);
                return;
            } else if (namespace.equals(NamespaceConstant.XPATH_FUNCTIONS)) {
                // the implied schema for functions and operators is a built-in resource

                if (!config.isSchemaAvailable(NamespaceConstant.XPATH_FUNCTIONS)){
                    try {
                        // The entity resolver supplies the bundled copy for this well-known URI; a
                        // SAXException from it is rethrown as a SchemaException, which ends
                        // compilation of this import.
                        InputSource is = new StandardEntityResolver(config).resolveEntity(null, "http://www.w3.org/2005/xpath-functions.xsd");
                        if (config.isTiming()) {
                            config.getLogger().info("Loading schema from resources for: " +
                                            NamespaceConstant.XPATH_FUNCTIONS);
                        }
                        source = new SAXSource(is);
                    } catch (SAXException e) {
                        throw new SchemaException(e);
                    }
                }

            } else {
                // For an import by namespace only, the resolver gets the namespace, the base URI
                // and an empty location array. With no resolver configured, source stays null.
                PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
                SchemaURIResolver resolver = pipe.getSchemaURIResolver();
                if (resolver != null) {
                    // invoke the SchemaURIResolver if there's no schemaLocation attribute
                    try {
                        Source[] sources = resolver.resolve(namespace, getBaseURI(), new String[0]);
                        // Finding nothing is only a warning, and an empty schema for the namespace
                        // is stored so later references have something to point at.
                        if (sources == null || sources.length == 0) {
                            warning("Cannot locate a schema document for namespace " + namespace);
                            importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), namespace);
                            return;
                        }
                        // More than one result is an error and leaves source null; exactly one
                        // becomes the source to read.
                        if (sources.length > 1) {
                            error("SchemaURIResolver returned more than one schema document");
                        } else {
                            source = sources[0];
                        }

                    } catch (XPathException err) {
                        throw new SchemaException(err);
                    }
                }
            }
        }

        SchemaDocument importee;
        int errors;
        boolean noErrors;

        try {
            PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
            SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
            // The last argument is null here, whereas XSDInclude passes itself.
            importee = SchemaReader.read(source, compiler, pipe, null);
            XSDSchema importedXSDSchema = importee.getXSDSchema();
            errors = importee.getXSDSchema().getErrorCount();
            importedSchema = importedXSDSchema.getSchema();
            noErrors = errors == 0;
        } catch (SchemaException e) {
            // A cause that is an IOException, such as a missing file or an unknown host, is only a
            // warning; any other failure is an error. Either way an empty schema for the namespace
            // is stored.
            Throwable cause = e.getException();
            if (cause instanceof IOException) {   // can actually be FileNotFound, UnknownHost, etc
                warning("Imported schema document " + schemaLocation + " cannot be located: " +
                                cause.getClass().getName() + " (" + cause.getMessage() + ")");
            } else {
                error("Failed to process imported schema document: " + e.getMessage());
            }
            importedSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), namespace);

            errors = 0;
            return;
        }

        boolean valid = noErrors;

        // Now obey the rules for removal of a schema from the system
        config.removeSchema(namespace);

        // The configuration's existing schema for this namespace has already been removed at this
        // point, even when the import turns out invalid. An invalid document then ends compilation
        // with an exception instead of a reported error.
        if (!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        String importedNamespace = importee.getTargetNamespace();

        if (thisSchemaDocument.getTargetNamespace().equals(importedNamespace)) {
            error("The targetNamespace of the imported schema must not be the same as the "
                    + "targetNamespace of the importing schema");
            return;
        }

        // For example, namespace="urn:a" on the import with targetNamespace="urn:b" in the
        // document is an error, and the schema is not added to the configuration.
        if (!namespace.equals(importedNamespace)) {
            error("The namespace attribute in xs:import differs from the targetNamespace " +
                    "of the imported schema");
            return;
        }

        // Reached only after every check has passed, so the configuration only receives imported
        // schemas whose namespaces match.
        config.addSchema(importedSchema);
    }

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Reads the attribute directly, so it works whether or not prepareAttributes has run; it
     * returns "" when the attribute is absent.
     */
    public String getTargetNamespace() {
        String uri = attributes().getValue("", "namespace");
        return uri == null ? "" : uri;
    }


}
