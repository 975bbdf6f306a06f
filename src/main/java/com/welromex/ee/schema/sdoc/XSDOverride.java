/*
 * Handles an xs:override element in three phases that must run in order. prepareAttributes reads
 * the document named by schemaLocation and keeps it as the original schema. It then builds and
 * compiles a transformed copy of that document as the replacement schema. validate checks that
 * each child is an allowed kind and that no name is overridden twice. postValidate raises each
 * overriding component's redefinition level one past the original's and copies the replacement
 * schema into this document's schema; the fields set in the first phase control whether the later
 * two do anything.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Represents an xs:override element in the schema document.
 */
public class XSDOverride extends SchemaElement {

    /**
     * Compiled result of the override transformation; stays null when prepareAttributes returns
     * before compiling it, and postValidate then does nothing.
     */
    private SingleNamespaceSchema replacementSchema;
    // The schema that is overridden by this override element
    private SingleNamespaceSchema originalSchema;
    // The raw SchemaDocument before the override is applied
    private SchemaDocument originalSchemaDocument;

    /**
     * Perform the pre-validation of attributes on this element
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        // xs:override exists only in XSD 1.1, so a compiler set to XSD 1.0 reports an error here.
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:override element requires XSD 1.1 to be enabled");
        }

        AttributeMap atts = attributes();

        // Only id and schemaLocation may appear; allowAttributes checks the rest of the attribute
        // map against this list.
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);

        // The schemaLocation attribute is mandatory.

        processId();
        String schemaLocation = atts.getValue("", "schemaLocation");

        // With no schemaLocation all three fields stay null, so validate and postValidate both
        // return without doing anything.
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }

        // The base URI is what a relative schemaLocation is resolved against in getSource.
        String documentBase = getBaseURI();

        PipelineConfiguration pipe =
                getSchemaNodeFactory().getPipelineConfiguration();

        // Read the located schema, which becomes the overridden schema

        SchemaCompiler manager = getXSDSchema().getSchemaCompiler();
        Source source = SchemaReader.getSource(documentBase, schemaLocation, pipe, null);

        // A source without a system ID cannot be keyed or checked for reuse, so it falls through
        // to the exception at the end of the method.
        String systemId = source != null ? source.getSystemId() : null;
        if (systemId != null) {
            // The key combines the target's system ID, the referring document and this element's
            // position among its siblings, e.g. "b.xsd?referrer=a.xsd;index=2". The same target
            // overridden from two different places therefore gets two keys, and only a re-entry
            // through this same element is seen as being read already.
            FastStringBuffer fsb = new FastStringBuffer(FastStringBuffer.C64);
            fsb.append(source.getSystemId());
            fsb.append("?referrer=");
            fsb.append(documentBase);
            fsb.append(";index=");
            fsb.append(Navigator.getNumberSimple(this, null) + "");
            String key = fsb.toString();
            // Returning here leaves originalSchema null as well, so validate and postValidate skip
            // this element.
            if (manager.isBeingRead(key)) {
                // this is going to fail somewhere - but where?
                replacementSchema = null;
                return;
            }
            // The key is marked before reading, so a nested override that leads back to this
            // element is caught by the check above.
            manager.setBeingRead(key);
            
            // A target that already exists in the compiler under this target namespace is rejected
            // instead of being read a second time.
            if (manager.getExistingSchemaDocument(systemId, getXSDSchema().getTargetNamespace()) != null) {
                error("Saxon can't handle overriding of a schema document that has already been loaded by a different route");
                return;
            }
            try {
                // Read the overridden schema document

                SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
                // This element is passed as the referrer when the target is parsed into a
                // SchemaDocument.
                SchemaDocument schemaDoc = SchemaReader.buildSchemaDocument(
                                                     source, compiler, pipe, this);
                originalSchemaDocument = schemaDoc;

                originalSchema = schemaDoc.getXSDSchema().getSchema();

                String originalTargetNS = schemaDoc.getXSDSchema().getTargetNamespace();
                // A target with no target namespace (empty string) is a chameleon: it is rewritten
                // to take this document's namespace, and originalSchema is taken again from the
                // rewritten document. Its validation failures are reduced to a warning.
                if (!getSchema().getTargetNamespace().equals(originalTargetNS)) {
                    if (originalTargetNS.isEmpty()) {
                        // chameleon -> in-scope namespaces
                        originalSchemaDocument = schemaDoc = compiler.doChameleonTransformation(schemaDoc.getDocument().getRootNode(), this);
                        originalSchema = schemaDoc.getXSDSchema().getSchema();
                        try {
                            XSDSchema overridden = schemaDoc.getXSDSchema();
                            overridden.processAllAttributes();
                            overridden.validateSubtree(compiler);
                        } catch (SchemaException err) {
                            compiler.warning("The target of the xs:override is not a valid schema", this);
                        }
                    } else {
                        // Clearing originalSchema makes validate and postValidate skip this
                        // element, although the transformation below still runs.
                        error("The targetNamespace of the overridden schema document differs from that of the overriding schema document");
                        originalSchema = null;
                    }
                }

                // transform and reread; we are interested in the result in this case
                SchemaDocument convertedSchemaDocument =
                                compiler.doOverrideTransformation(schemaDoc.getDocument().getRootNode(), this);

                // The transformed document is compiled in the same order as other schema elements:
                // attributes are processed first, then the subtree is validated, and only after
                // that is its schema taken as the replacement.
                XSDSchema top = convertedSchemaDocument.getXSDSchema();
                top.processAllAttributes();
                top.validateSubtree(compiler);

                replacementSchema = top.getSchema();

            } catch (SchemaException e) {
                // An IOException cause means the target could not be found. This is only a
                // warning, and originalSchema becomes an empty schema with no namespace while
                // replacementSchema stays null. As a result validate still checks the children,
                // but postValidate returns early.
                Throwable cause = e.getException();
                if (cause instanceof IOException) {
                    warning("Failed to locate overridden schema document " + schemaLocation);
                    originalSchema = new SingleNamespaceSchema((EnterpriseConfiguration) getConfiguration(), "");
                } else {
                    // Any other schema failure in reading or compiling is passed up to the caller
                    // unchanged.
                    throw e;
                }
            }
        } else {
            throw new SchemaException("The xsl:override/@schemaLocation resolves to a source with no known system ID");
        }
    }

    /**
     * Get the replacement schema for this override element.
     * This is the schema including all the components from this override
     * element.
     *
     * @return the replacement schema
     */
    public SingleNamespaceSchema getReplacementSchema() {
        // Null until prepareAttributes has compiled the transformed document, and also when it
        // returned early or the target was not found.
        return replacementSchema;
    }



    /**
     * Get the schema that was overriden by this override element.
     *
     * @return the schema component
     */
    public SingleNamespaceSchema getOriginalSchema() {
        // May be the empty placeholder schema when the target could not be located, or null when
        // it was not read or its namespace did not match.
        return originalSchema;
    }



    /**
     * Returns the parsed target document, which is the chameleon-rewritten one when that rewrite
     * was applied, or null if the target was never parsed.
     */
    public SchemaDocument getOriginalSchemaDocument() {
        return originalSchemaDocument;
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

        // Returning here means no child checks are made under XSD 1.0.
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            error("xs:override requires XML Schema 1.1 to be enabled");
            return;
        }

        // A null original means prepareAttributes failed or returned early, so there is nothing to
        // check.
        if (originalSchema == null) {
            return;  
        }

        // There is one set per symbol space, and simple and complex types share a single set. A
        // complexType named "T" followed by a simpleType named "T" therefore counts as a
        // duplicate. Names are compared as the raw name attribute strings.
        HashSet<String> redefinedTypes = new HashSet<String>();
        HashSet<String> redefinedAttributeGroups = new HashSet<String>();
        HashSet<String> redefinedModelGroups = new HashSet<String>();
        HashSet<String> redefinedElements = new HashSet<String>();
        HashSet<String> redefinedAttributes = new HashSet<String>();
        HashSet<String> redefinedNotations = new HashSet<String>();

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XS_COMPLEX_TYPE:
                case StandardNames.XS_SIMPLE_TYPE:
                    String typeName = child.getAttributeValue("", "name");
                    // add returns false when the name is already present, which marks the
                    // duplicate; children with no name attribute are not counted.
                    if (typeName != null && !redefinedTypes.add(typeName)) {
                        error("Attempting to override the same type more than once");
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    String attributeGroupName = child.getAttributeValue("", "name");
                    if (attributeGroupName != null && !redefinedAttributeGroups.add(attributeGroupName)) {
                        error("Attempting to override the same attribute group more than once");
                    }
                    break;
                case StandardNames.XS_GROUP:
                    String modelGroupName = child.getAttributeValue("", "name");
                    if (modelGroupName != null && !redefinedModelGroups.add(modelGroupName)) {
                        error("Attempting to override the same named model group more than once");
                    }
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    String attributeName = child.getAttributeValue("", "name");
                    if (attributeName != null && !redefinedAttributes.add(attributeName)) {
                        error("Attempting to override the same attribute declaration more than once");
                    }
                    break;
                case StandardNames.XS_NOTATION:
                    String notationName = child.getAttributeValue("", "name");
                    if (notationName != null && !redefinedNotations.add(notationName)) {
                        error("Attempting to override the same notation declaration more than once");
                    }
                    break;
                case StandardNames.XS_ELEMENT:
                    String elementName = child.getAttributeValue("", "name");
                    if (elementName != null && !redefinedElements.add(elementName)) {
                        error("Attempting to override the same element declaration more than once");
                    }
                    break;
                // Annotations are allowed and ignored; any other kind of child is reported by
                // illegalElement.
                case StandardNames.XS_ANNOTATION:
                    break;
                default:
                    illegalElement(child);
            }
        }
    }


    /**
     * Both schemas are needed: the original supplies the old levels and the replacement supplies
     * the components to copy.
     */
    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (originalSchema == null || replacementSchema == null) {
            return;
        }

        // Increase the redefinition levels of all components declared by the
        // children of this override element

        for (NodeInfo node : children()) {
            int fp = node.getFingerprint();
            switch (fp) {
                case StandardNames.XS_COMPLEX_TYPE: {
                    // The cast depends on a node with this fingerprint being built as the matching
                    // schema element class; the same holds for each case below.
                    UserComplexType ct = ((XSDComplexType) node).getComplexType();
                    if (ct != null) {
                        SchemaType originalCT = originalSchema.getType(ct.getTypeName());
                        if (originalCT != null) {
                            // The new level is one past the original's, e.g. an original at level
                            // 0 gives 1. A component with no match in the original keeps its
                            // level.
                            ct.setRedefinitionLevel(originalCT.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    SimpleTypeDefinition st;
                    // If the simple type definition cannot be obtained, the error is reported and
                    // the method returns, skipping the remaining children and the final copy.
                    try {
                        st = ((XSDSimpleType) node).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        return;
                    }
                    if (st != null) {
                        SimpleType originalST = originalSchema.getSimpleType(st.getTypeName());
                        if (originalST != null) {
                            st.setRedefinitionLevel(originalST.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE_GROUP: {
                    AttributeGroupDecl ag = ((XSDAttributeGroup) node).getAttributeGroupDecl();
                    if (ag != null) {
                        AttributeGroupDecl originalAg = originalSchema.getAttributeGroup(ag.getAttributeGroupName());
                        if (originalAg != null) {
                            ag.setRedefinitionLevel(originalAg.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_GROUP: {
                    ModelGroupDefinition group = ((XSDGroup) node).getGroupDeclaration();
                    if (group != null) {
                        ModelGroupDefinition originalGroup = originalSchema.getGroup(group.getModelGroupName());
                        if (originalGroup != null) {
                            group.setRedefinitionLevel(originalGroup.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_ATTRIBUTE: {
                    AttributeDecl a = ((XSDAttribute) node).getAttributeDeclaration();
                    if (a != null) {
                        AttributeDecl originalA = originalSchema.getAttributeDecl(a.getComponentName());
                        if (originalA != null) {
                            a.setRedefinitionLevel(originalA.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_NOTATION: {
                    Notation n = ((XSDNotation) node).getNotation();
                    if (n != null) {
                        Notation originalN = originalSchema.getNotation(n.getNotationName());
                        if (originalN != null) {
                            n.setRedefinitionLevel(originalN.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
                case StandardNames.XS_ELEMENT: {
                    ElementDecl element = ((XSDElement) node).getElementDeclaration();
                    if (element != null) {
                        ElementDecl originalElement = originalSchema.getElementDecl(element.getComponentName());
                        if (originalElement != null) {
                            element.setRedefinitionLevel(originalElement.getRedefinitionLevel() + 1);
                        }
                    }
                    break;
                }
            }
        }

        // Add the definitions to the schema

        if (replacementSchema != null) {
            // The copy runs last, after every child's redefinition level has been set, and merges
            // the replacement components into this document's schema.
            replacementSchema.copyTo(getSchema(), compiler);
        }

    }



}
