/*
 * Compiles an xs:group element into either a named model group definition or a group reference
 * particle, chosen by whether the element is top-level. prepareAttributes creates the object and
 * applies name, ref, minOccurs and maxOccurs. validate checks the children: the annotation comes
 * first, at most one choice, sequence or all may appear, and none may appear alongside ref.
 * postValidate attaches the compositor children's particles to a definition. When the definition
 * sits under xs:redefine, postValidate also finds the original group, renames it if the new
 * definition refers to itself, and registers the result in the redefined schema.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;

/**
 * XSDGroup corresponds to an xs:group element: either a named model group
 * definition appearing under xs:schema (or under an xs:redefine that is a
 * child of xs:schema), or a reference to a named model group.
 */

public class XSDGroup extends SchemaElement {

    /**
     * Set only for a top-level definition and null for a reference; after prepareAttributes
     * exactly one of this field and modelGroupParticle is non-null.
     */
    private ModelGroupDefinition groupDeclaration = null;

    private ModelGroupParticle modelGroupParticle = null;
    /**
     * These flags record whether the occurrence attributes were given on a reference, so that
     * validate can reject them next to an xs:all child.
     */
    private boolean foundMinOccurs = false;
    private boolean foundMaxOccurs = false;
    /**
     * True when the parent is xs:redefine; it decides whether postValidate performs the
     * redefinition handling.
     */
    private boolean isRedefinition;
    /**
     * Perform attribute validation. A top-level element defines a named model group
     * (attributes id and name); any other element is a group reference
     * (attributes id, ref, minOccurs and maxOccurs).
     */
    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        this.isRedefinition = this.getParent() instanceof XSDRedefine;
        AttributeMap atts = attributes();

        if (isTopLevel()) {
            groupDeclaration = new ModelGroupDefinition((EnterpriseConfiguration) getConfiguration(), this);
            groupDeclaration.setSchemaDocumentURI(getParent().getSystemId());


            String[] allowed = {"id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            modelGroupParticle = new ModelGroupParticle((EnterpriseConfiguration) getConfiguration(), this);
            // A reference particle is registered with the schema as soon as it is created, before
            // its attributes are checked.
            schema.addComponent(modelGroupParticle);
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "ref");
        }

        String name = atts.getValue("", "name");

        // A definition always receives a name: an unparsable or missing name becomes the
        // invalid-name placeholder, so later lookups still have a key.
        if (groupDeclaration != null) {
            if (name != null) {
                StructuredQName qName;
                try {
                    qName = getComponentName(name, REQUIRE_TARGET_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    qName = StandardNames.SQ_XS_INVALID_NAME;
                }
                groupDeclaration.setModelGroupName(qName);
            } else if (name == null) {
                groupDeclaration.setModelGroupName(StandardNames.SQ_XS_INVALID_NAME);
            }
        }

        String attValue = atts.getValue("", "maxOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMaxOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "maxOccurs");
            } else {
                int max = processMaxOccurs(attValue);
                modelGroupParticle.setMaxOccurs(max);
            }
        }

        attValue = atts.getValue("", "minOccurs");
        if (attValue != null && modelGroupParticle != null) {
            foundMinOccurs = true;
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "minOccurs");
            } else {
                int minOccurs = processMinOccurs(attValue);
                modelGroupParticle.setMinOccurs(minOccurs);
            }
        }

        if (modelGroupParticle != null) {
            // Bounds not given as attributes keep whatever the particle holds by default, so this
            // compares the effective minimum and maximum.
            int maxOccurs = modelGroupParticle.getMaxOccurs();

            // With an unbounded maxOccurs any minOccurs is acceptable; for example
            // minOccurs=3 with maxOccurs=2 is an error.
            if (maxOccurs != Particle.UNBOUNDED && modelGroupParticle.getMinOccurs() > maxOccurs) {
                error("maxOccurs must not be less than minOccurs");
            }
        }


        attValue = atts.getValue("", "ref");
        if (attValue != null && modelGroupParticle != null) {
            if (groupDeclaration != null) {
                mutuallyExclusiveAttributes("name", "ref");
            } else {
                StructuredQName componentName;
                try {
                    // A ref QName is resolved with the default namespace, whereas a definition's
                    // name requires the target namespace. On failure the method returns here and
                    // the particle keeps no target name.
                    componentName = getComponentName(attValue, USE_DEFAULT_NS);
                } catch (SchemaException err) {
                    error(err.getMessage());
                    return;
                }
                modelGroupParticle.setTargetComponentName(componentName);
            }
        }

        processId();
    }

    public ModelGroupDefinition getGroupDeclaration() {

        return this.groupDeclaration;
    }

    public ModelGroupParticle getGroupReference() {
        return this.modelGroupParticle;
    }

    /**
     * Check the element-content of the element is valid
     *
     * @param compiler The compiling Schema
     * @throws net.sf.saxon.type.SchemaException if the content of the element is invalid
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;

        // Remembers the first compositor child, so that a second one of any kind is reported
        // against it by name.
        NodeInfo foundCompositor = null;

        // leniently, we accept xs:annotation anywhere

        for (NodeInfo child : children()) {

            switch (child.getFingerprint()) {
                case StandardNames.XSD_ANNOTATION:
                    // The annotation may appear only once, and only before the compositor.
                    if (foundAnnotation) {
                        duplicateElement("annotation");
                    }
                    if (foundCompositor != null) {
                        mustBeFirstElement("annotation");
                    }
                    foundAnnotation = true;
                    break;
                case StandardNames.XSD_CHOICE:
                case StandardNames.XSD_SEQUENCE:
                    if (foundCompositor != null) {
                        mutuallyExclusive(child.getDisplayName(), foundCompositor.getDisplayName());
                    }
                    if (modelGroupParticle != null) {
                        mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                    }
                    foundCompositor = child;
                    break;

                case StandardNames.XSD_ALL:
                    // Inside a group, xs:all conflicts with the occurrence attributes, which only
                    // a reference can carry. Like the other compositors, it also cannot be
                    // combined with ref.
                    if (foundMinOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "minOccurs");
                    }
                    if (foundMaxOccurs) {
                        mutuallyExclusiveElementAndAttribute("all", "maxOccurs");
                    }
                    if (foundCompositor != null) {
                        mutuallyExclusive(child.getDisplayName(), foundCompositor.getDisplayName());
                    }
                    if (modelGroupParticle != null) {
                        mutuallyExclusiveElementAndAttribute(child.getDisplayName(), "ref");
                    }

                    foundCompositor = child;
                    break;
                default:
                    // Any other child element is rejected.
                    illegalElement(child);
                    break;
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        // References have nothing to assemble here; only definitions collect particles and handle
        // redefinition.
        if (this.groupDeclaration == null) {
            return;
        }
        for (NodeInfo child : children()) {
            ModelGroupParticle compositor;
            switch (child.getFingerprint()) {
                case StandardNames.XSD_CHOICE:
                case StandardNames.XSD_SEQUENCE:
                case StandardNames.XSD_ALL:
                    // Each compositor child is cast to XSDCompositor, and its model group particle
                    // is added to the definition in document order.
                    compositor = ((XSDCompositor) child).getModelGroupParticle();
                    this.groupDeclaration.addParticle(compositor);
            }
        }

        if (this.isRedefinition) {

            PreparedSchema externalSchema = ((XSDRedefine) this.getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) this.getParent()).getRedefinedSchema();

            if (externalSchema == null || redefinedSchema == null) {
                // the schema being redefined is not available
                return;
            }
            // The original is looked up by the new definition's name in the schema being
            // redefined. If it is not found, an error is reported and the new definition is not
            // registered.
            ModelGroupDefinition originalGroup = externalSchema.getGroup(groupDeclaration.getModelGroupName());
            if (originalGroup == null) {
                error("Group " + Err.wrap(this.groupDeclaration.getName()) + " is not defined in the schema being redefined");
                return;
            }
            // A group found in a document other than the one named by the redefine's
            // schemaLocation only yields a warning, and processing continues.
            if (!((XSDRedefine) this.getParent()).getExternalSchemaDocumentURI().equals(originalGroup.getSchemaDocumentURI())) {
                compiler.warning("The redefined model group was found, but not in the schema document referenced by the schemaLocation attribute " +
                        "of the containing <xs:redefine> element. This is not allowed by the XSD specification. However, Saxon does not currently" +
                        " enforce this rule.", this);

            }

            // Each redefinition sits one level above the definition it replaces: for example,
            // redefining an original at level 0 gives level 1.
            this.groupDeclaration.setRedefinitionLevel(originalGroup.getRedefinitionLevel()+1);
            // If the new content refers to itself, that reference is redirected to the renamed
            // original. Only when no self-reference exists is the original linked as the
            // definition being redefined.
            boolean found = patchUpSelfReferences(
                    groupDeclaration.getParticles(), groupDeclaration.getModelGroupName(), originalGroup, false);

            if (!found) {
                groupDeclaration.setRedefinedModelGroupDefinition(originalGroup);

            }

            // The new definition is added to the redefined schema after any renamed original has
            // been added there by patchUpSelfReferences.
            redefinedSchema.addGroup(this.groupDeclaration);
        }
    }

    /**
     * Find references to the group being redefined within the given particles (searching nested
     * groups too), and redirect each to the original group under a newly generated name.
     *
     * @param particles the particles to search
     * @param qName the name of the group being redefined
     * @param originalGroup the original definition of the group
     * @param foundSelf true if a self-reference has already been found
     * @return true if a self-reference has been found
     */
    private boolean patchUpSelfReferences(List<Particle> particles, StructuredQName qName,
                                          ModelGroupDefinition originalGroup, boolean foundSelf) throws SchemaException {

        // When a self-reference is renamed, the original group is added to this redefined schema.
        final PreparedSchema redefinedSchema = ((XSDRedefine) this.getParent()).getRedefinedSchema();
        for (Particle particle : particles) {
            // A self-reference is a group reference particle whose target name equals the
            // redefined group's name. foundSelf is passed into and returned from nested calls, so
            // a second self-reference anywhere in the nested particles is reported.
            if (particle instanceof ModelGroupParticle && qName.equals(particle.getTargetComponentName())) {
                if (foundSelf) { // More than one self-reference
                    error("Redefined group " + Err.wrap(this.groupDeclaration.getName()) + " contains more than one reference to itself");
                }
                foundSelf = true;
                ModelGroupParticle gref = (ModelGroupParticle) particle;

                // The single self-reference must have both occurrence bounds equal to 1.
                if (gref.getMinOccurs() != 1) {
                    error("Redefined group " + Err.wrap(this.groupDeclaration.getName()) + " must have minOccurs=1");
                }
                if (gref.getMaxOccurs() != 1) {
                    error("Redefined group " + Err.wrap(this.groupDeclaration.getName()) + " must have maxOccurs=1");
                }

                String uri = this.getXSDSchema().getTargetNamespace();
                String localName = gref.getTargetComponentName().getLocalPart();
                // The fresh name appends the particle's hash code to the local name, in this
                // document's target namespace: for example, group g with hash 1234 becomes g_1234.
                // Both the reference and the original group take this name, so the reference now
                // points at the original content.
                String newLocalName = localName + '_' + gref.hashCode();
                StructuredQName newNameCode = new StructuredQName("", uri, newLocalName);
                gref.setTargetComponentName(newNameCode);
                originalGroup.setModelGroupName(newNameCode);
                redefinedSchema.addGroup(originalGroup);
            } else if (particle instanceof ModelGroupParticle) {
                ModelGroup group;
                // A nested group reference whose group cannot be resolved is skipped rather than
                // searched.
                try { group = ((ModelGroupParticle) particle).getGroup(); } catch (MissingComponentException e) {
                    // Failed to find the group

                    continue;

                }
                foundSelf = patchUpSelfReferences(group.getParticles(), qName, originalGroup, foundSelf);
            }
        }
        return foundSelf;
    }




}
