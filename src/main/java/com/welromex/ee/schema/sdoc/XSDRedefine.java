/*
 * Handles an xs:redefine element in three phases. prepareAttributes reads the document named by
 * schemaLocation into externalSchema, refusing one that is already being read or already loaded.
 * validate checks that the children are only types, attribute groups, model groups or annotations,
 * with no name repeated, and then copies externalSchema into a new schema with the same namespace.
 * postValidate copies that new schema into this document's schema, so a null from an earlier phase
 * makes the later ones do nothing.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Represents an xs:redefine element in the schema document.
 */
public class XSDRedefine extends SchemaElement {

    /**
     * Schema read from the target document; it is an empty placeholder when the target could not
     * be located, and null when nothing was read.
     */
    private SingleNamespaceSchema externalSchema;
    /**
     * Built in validate as a copy of externalSchema, and null before that.
     */
    private SingleNamespaceSchema redefinedSchema;
    private String externalSchemaDocumentURI;

    /**
     * Perform the pre-validation of attributes on this element
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        // The schemaLocation attribute is mandatory.

        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");

        // Unlike the other failures in this method, a missing schemaLocation abandons processing
        // by throwing after the report.
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            throw new SchemaException("Processing abandoned");
        }

        String documentBase = getBaseURI();

        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();

        // Read the redefined schema
        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();

        // A null source leaves every field null, so validate and postValidate do nothing.
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);
        if (source != null) {
            // The key here is the system ID alone, so any document still being read from any route
            // triggers the recursion error.
            if(manager.isBeingRead(source.getSystemId())) {
                 error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
                 return;
            } else if (manager.getExistingSchemaDocument(source.getSystemId(), getXSDSchema().getTargetNamespace()) != null) {
                error("Saxon can't handle redefinition of a schema document that has already been loaded by a different route");
                return;
            } else {
                try {
                    SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                    SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
                    XSDSchema redefined = schemaDoc.getXSDSchema();
                    externalSchema = redefined.getSchema();

                    externalSchemaDocumentURI = redefined.getSystemId();
                } catch(SchemaException e) {
                    Throwable cause = e.getException();
                    // An IOException cause means the target could not be found. This is only a
                    // warning, and the empty placeholder with no namespace lets validate still
                    // check the children and copy an empty schema.
                    if (cause instanceof IOException) {
                        warning("Failed to locate redefined schema document " + schemaLocation);
                        externalSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
                    } else {
                        throw e;
                    }
                }
            }
        }
    }


    /**
     * Gets the redefined schema
     *
     * @return the redefined schema
     */
    public SingleNamespaceSchema getRedefinedSchema() {
        // Stays null until validate has run with a non-null externalSchema.
        return redefinedSchema;
    }


    /**
     * Gets the external (redefined) schema
     *
     * @return the external schema
     */
    public SingleNamespaceSchema getExternalSchema () {
        return externalSchema;
    }


    /**
     * Gets the system Id of the external (redefined) schema document
     *
     * @return the system Id of the external schema document
     */

    public String getExternalSchemaDocumentURI() {
        return externalSchemaDocumentURI;
    }

    /**
     * Do validation. At the point this is called, all schema components
     * have been built, but other schema documents may not yet have been processed.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if fails
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Without an external schema there is nothing to redefine, so neither the child checks nor
        // the copy happen.
        if (externalSchema == null) {
            return;
        }

        // Only three symbol spaces are tracked because redefine accepts only types, attribute
        // groups and model groups; elements, attributes and notations fall to illegalElement.
        // Simple and complex types share one set.
        HashSet<String> redefinedTypes = new HashSet<String>();
        HashSet<String> redefinedAttributeGroups = new HashSet<String>();
        HashSet<String> redefinedModelGroups = new HashSet<String>();

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_COMPLEX_TYPE:
                case StandardNames.XS_SIMPLE_TYPE:
                    String typeName = child.getAttributeValue("", "name");
                    if (typeName != null && !redefinedTypes.add(typeName)) {
                        error("Attempting to redefine the same type more than once");
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    String attributeGroupName = child.getAttributeValue("", "name");
                    if (attributeGroupName != null && !redefinedAttributeGroups.add(attributeGroupName)) {
                        error("Attempting to redefine the same attribute group more than once");
                    }
                    break;
                case StandardNames.XS_GROUP:
                    String modelGroupName = child.getAttributeValue("", "name");
                    if (modelGroupName != null && !redefinedModelGroups.add(modelGroupName)) {
                        error("Attempting to redefine the same named model group more than once");
                    }
                    break;
                case StandardNames.XS_ANNOTATION:
                    break;
                default:
                    illegalElement(child);
            }

        }

        // Modify external schema --> redefined schema

        this.redefinedSchema = new SingleNamespaceSchema(externalSchema.getConfiguration(), externalSchema.getTargetNamespace());
        // The new schema takes the external schema's configuration and target namespace, and
        // copyTo fills it with the external components.
        externalSchema.copyTo(redefinedSchema, compiler);

    }


    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Adds the redefined components to the target schema
        if (redefinedSchema != null) {
            // The redefined components are added to this document's schema only when validate has
            // built redefinedSchema.
            redefinedSchema.copyTo(getSchema(), compiler);
        }
    }

}
