/*
 * Builds the schema component for an xs:attributeGroup element. At top level, or inside
 * xs:redefine, it creates an AttributeGroupDecl named by the name attribute; elsewhere it creates
 * an AttributeGroupReference to the group named by ref. prepareAttributes runs first and sets up
 * the declaration or the reference, validate then checks the children against the state tables,
 * and postValidate copies each child's wildcard, attribute uses and nested group references into
 * the declaration. Inside xs:redefine, postValidate also renames self-references so they reach the
 * original group in the schema being redefined, sets the redefinition level, and adds the new
 * declaration to the redefined schema.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.List;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:attributeGroup element in schema. <br>
 */
public class XSDAttributeGroup extends SchemaElement {

	/**
	 * if this component is within xs:redefine
	 */
	private boolean isRedefinition;
    /**
     * Set by prepareAttributes only for a top-level element whose name resolved; it stays null
     * otherwise, and postValidate then copies no children into it.
     */
    private AttributeGroupDecl attributeGroupDecl = null;
    /**
     * Set only for a non-top-level element whose ref resolved; an enclosing declaration or complex
     * type reads it through getAttributeGroupReference.
     */
    private AttributeGroupReference attributeGroupReference = null;
    /**
     * Becomes true only after the ref attribute resolves, so a failed ref leaves it false and
     * validate checks the content model instead of requiring annotation-only content.
     */
    private boolean isRef = false;
 

    @Override
	public void prepareAttributes() throws SchemaException {
		// Recorded here because postValidate needs it later to decide whether to do the
		// redefinition work.
		isRedefinition = (getParent() instanceof XSDRedefine);
		AttributeMap atts = attributes();
	    if (isTopLevel()) {
	        allowAttributes(atts, new String[]{"id","name"});
	        // A missing name is reported, and processing also stops at the null check below, so no
	        // declaration is created and processId is skipped.
	        requireAttribute(atts, "name");
	        String qname = atts.getValue("", "name");
	        if (qname == null) {
	            return;
	        }
	        StructuredQName componentName;
	        try {
	            // The name is resolved with REQUIRE_TARGET_NS, unlike the ref branch, which uses
	            // USE_DEFAULT_NS; a failure is reported and leaves attributeGroupDecl null.
	            componentName = getComponentName(qname, REQUIRE_TARGET_NS);
	        } catch (SchemaException err) {
	            error(err.getMessage());
	            return;
	        }

	        attributeGroupDecl = new AttributeGroupDecl((EnterpriseConfiguration)getConfiguration());
	        attributeGroupDecl.setLocator(this);
	        attributeGroupDecl.setAttributeGroupName(componentName);
	        // The containing schema document's system ID is stored so that
	        // checkImmediateRedefinition can later compare a found group's document with the
	        // xs:redefine schemaLocation document.
	        attributeGroupDecl.setSchemaDocumentURI(getParent().getSystemId());
	    } else {
	        allowAttributes(atts, new String[]{"id","ref"});
	        requireAttribute(atts, "ref");
	        String ref = atts.getValue("", "ref");
	        if (ref == null) {
	            return;
	        }
	        StructuredQName refName;
	        try {
	            refName = getComponentName(ref, USE_DEFAULT_NS);
	        } catch (SchemaException err) {
	            error(err.getMessage());
	            return;
	        }
	        // Set only after the name resolves, so isReference reports false for an unresolvable
	        // ref.
	        isRef = true;
	        attributeGroupReference = new AttributeGroupReference((EnterpriseConfiguration)getConfiguration(), refName);
	        attributeGroupReference.setLocator(this);
	    }
	    processId();

	}

    /**
     * Ask whether this xs:attributeGroup element contains a ref attribute
     * 
     * @return true if a ref attribute is present
     */

    public boolean isReference() {
        return isRef;
    }

    /**
     * Get the AttributeGroup declaration defined in this node.
     * 
     * @return the AttributeGroupDecl when xs:attributeGroup is at top level or
     *         inside a redefine, otherwise null.
     */

    public AttributeGroupDecl getAttributeGroupDecl() {
        return attributeGroupDecl;
    }

    /**
     * Get a reference to the attribute group declaration defined by this node.
     * 
     * @return the AttributeGroupReference when this xs:attributeGroup element
     *         has a ref attribute, otherwise null.
     */

    public AttributeGroupReference getAttributeGroupReference() {
        return attributeGroupReference;
    }

    @Override
	public void validate(SchemaCompiler compiler) throws SchemaException {
	    // A reference may hold only an annotation, while a declaration's children must follow the
	    // state tables below.
	    if (isRef) {
	        checkOnlyChildIsAnnotation();
	    } else {
	        checkContentModel(stateTerms, stateTargets, false);
	    }
	}

    // State tables for the content model, as fingerprints of schema element names
    /*@NotNull*/ private final static int[] state0terms = new int[]{
                StandardNames.XSD_ANY_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE_GROUP,
                StandardNames.XSD_ANNOTATION
            };
    /**
     * Paired index by index with state0terms: anyAttribute goes to state 1, attribute and
     * attributeGroup go to state 2, and annotation goes to state 3, so an annotation is allowed
     * only as the first child.
     */
    private final static int[] state0targets = new int[]{1, 2, 2, 3};
    /*@NotNull*/ private final static int[] state1terms = new int[]{};
    /*@NotNull*/ private final static int[] state1targets = new int[]{};
    /*@NotNull*/ private final static int[] state2terms = new int[]{
                StandardNames.XSD_ANY_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE_GROUP,
            };
    /**
     * State 1 has no terms, so nothing may follow anyAttribute; in state 2, further attributes and
     * groups stay in state 2, and anyAttribute moves to state 1.
     */
    private final static int[] state2targets = new int[]{1, 2, 2};
    /*@NotNull*/ private final static int[] state3terms = new int[]{
                StandardNames.XSD_ANY_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE,
                StandardNames.XSD_ATTRIBUTE_GROUP,
            };
    /**
     * State 3, reached after an annotation, accepts the same terms as state 2 but no second
     * annotation.
     */
    private final static int[] state3targets = new int[]{1, 2, 2};
    /*@NotNull*/ private final static int[][] stateTerms = new int[][]{
                state0terms, state1terms, state2terms, state3terms
            };
    /*@NotNull*/ private final static int[][] stateTargets = new int[][]{
                state0targets, state1targets, state2targets, state3targets
            };

    @Override
	protected boolean isFinalState(int state) {
        // Every state is final, so empty content, or content that stops after any child, is
        // accepted.
        return true;
    }

    @Override
	public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are visited in document order, so attribute uses and group references are added
        // to the declaration in the order they appear.
        for (NodeInfo child : children()) {
        	String name = child.getLocalPart();
            if ("anyAttribute".equals(name)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute)child).getWildcard();
                // A null declaration means this element is a reference or its name failed to
                // resolve; the child is then ignored.
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(name)) {
                AttributeUse attributeUse = ((XSDAttribute)child).getAttributeUse();
                // A child that yields no attribute use is skipped.
                if (attributeGroupDecl != null && attributeUse != null) {
                    attributeUse.setContainingAttributeGroupDecl(attributeGroupDecl);
                    // A prohibited use is linked to the group but not added to it, and only a
                    // warning is raised.
                    if (attributeUse.isProhibited()) {
                        compiler.warning("Specifying use='prohibited' within an attribute group has no effect",
                                 this);
                    } else {
                        attributeGroupDecl.addAttributeUse(attributeUse);
                    }
                }
            } else if ("attributeGroup".equals(name)) {
                // The child is a nested xs:attributeGroup, which is not top level, so this returns
                // its reference, or null if its ref did not resolve.
                AttributeGroupReference attributeGroupRef = ((XSDAttributeGroup)child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttributeGroupReference(attributeGroupRef);
                }
            } else if ("annotation".equals(name)) {
                // no action
            }
        }
        // The redefinition work runs only after all children have been copied, because
        // patchUpSelfReferences searches the declaration's own group references.
        if (isRedefinition) {
            SingleNamespaceSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
            SingleNamespaceSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
            // If either schema is unavailable, nothing more is done and the group is not added to
            // the redefined schema.
            if (externalSchema == null || redefinedSchema == null) {
                return;
            }
            final EnterpriseConfiguration config = getSchema().getConfiguration();
            // Redefinition is refused once the target namespace is sealed, because its components
            // have already been used.
            if (config.isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                error("It is not possible to redefine schema components in namespace "
                        + redefinedSchema.getTargetNamespace()
                        + " because components in this namespace have already been used " +
                        " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }
            // This is reported but does not return here; for a reference attributeGroupDecl is
            // null, so the null check below stops the processing.
            if (isRef) {
                error("An attribute group redefinition must not be a reference");
            }
            // A name that failed to resolve has already been reported, and no declaration exists.
            if (attributeGroupDecl == null) {
                return;
            }
            // Searches the group's own nested references for its own name, starting with no
            // declaration found.
            AttributeGroupDecl found = 
                    patchUpSelfReferences(
                            attributeGroupDecl.getLocalAttributeGroupReferences(),
                            attributeGroupDecl.getAttributeGroupName(), 
                            null, 
                            compiler);
            if (found != null) {
                // With a self-reference, the level is one above the group that was found; for
                // example, a found group at level 0 gives this declaration level 1.
                attributeGroupDecl.setRedefinitionLevel(found.getRedefinitionLevel() + 1);
                checkImmediateRedefinition(found, compiler);
            } else {
                // Without a self-reference, the group must still exist in the external schema, and
                // it becomes the declaration that this one redefines.
                AttributeGroupDecl externalDecl = 
                		externalSchema.getAttributeGroup(attributeGroupDecl.getAttributeGroupName());
                if (externalDecl == null) {
                    error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) + 
                    " is not defined in the schema being redefined");
                    return;
                }
                attributeGroupDecl.setRedefinedAttributeGroupDecl(externalDecl);
                attributeGroupDecl.setRedefinitionLevel(externalDecl.getRedefinitionLevel() + 1);
            }
            // Added after any renamed original group that patchUpSelfReferences has already added
            // to the redefined schema.
            redefinedSchema.addAttributeGroup(attributeGroupDecl);            
        }
    }

    /**
     * Do a recursive search for a reference to an attribute group at the same
     * redefinition level; system-allocate a new name for the outermost
     * such group, and index this in the redefined schema document
     *
     * @param references the attribute group references to be searched
     * @param name   the name to be searched for
     * @param found  the declaration with the given name found at the next level down, if any
     * @param compiler the schema compiler
     * @return an AttributeGroupDecl with exactly the given name, if found
     *         one, otherwise null.
     * @throws net.sf.saxon.type.SchemaException if any error is found
     */
    /*@Nullable*/
    private AttributeGroupDecl patchUpSelfReferences(List<AttributeGroupReference> references,
                                                     StructuredQName name,
                                                     /*@Nullable*/ AttributeGroupDecl found,
                                                     SchemaCompiler compiler) throws SchemaException {
        getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine)getParent()).getRedefinedSchema();
        PreparedSchema externalSchema = ((XSDRedefine)getParent()).getExternalSchema();
        // f holds the declaration found so far, so a second matching reference at the same level
        // finds f already set and is reported.
        AttributeGroupDecl f = found;
        for (AttributeGroupReference ref : references) {
            // Only references whose target equals the searched name are rewritten; all others are
            // left unchanged.
            if (ref.getTargetComponentName().equals(name)) {
                if (f != null) {
                    error("Redefined attribute group " + Err.wrap(name.getDisplayName()) +
                            " contains more than one reference to itself");
                }
                String uri = getXSDSchema().getTargetNamespace();
                String localName = ref.getTargetComponentName().getLocalPart();
                // For example, local name "addr" and a hash code of 4242 give "addr_4242", which
                // is placed in this schema document's target namespace.
                String newLocalName = localName + '_' + ref.hashCode(); // generate a new unique name
                StructuredQName newNameCode = new StructuredQName("", uri, newLocalName);
                // look up the group definition in the schema being redefined
                f = externalSchema.getAttributeGroup(name);
                if (f == null) {
                    error("Attribute group " + Err.wrap(name.getDisplayName()) +
                            " is not defined in the schema being redefined");
                    return null;
                }
                checkImmediateRedefinition(f, compiler);
                // Both the reference and the original group receive the new name, so the reference
                // now points at the original group rather than at the redefinition.
                ref.setTargetComponentName(newNameCode);
                f.setAttributeGroupName(newNameCode);
                redefinedSchema.addAttributeGroup(f);
                // Recurses into the original group's own references with it passed as found, so
                // self-references there are renamed too; the result of that search replaces f.
                f = patchUpSelfReferences(
                        f.getLocalAttributeGroupReferences(), name, f, compiler);
            }
        }
        return f;
    }

    private void checkImmediateRedefinition(AttributeGroupDecl f, SchemaCompiler compiler) {
        // Only a warning is given: the group is still used even when it came from a document other
        // than the one named by the redefine's schemaLocation.
        if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(f.getSchemaDocumentURI())) {
            compiler.warning(
                    "The redefined attribute group was found, but not in the schema document " +
                    "referenced by the schemaLocation attribute of the containing " +
                    "<xs:redefine> element. This is not allowed by the XSD specification. " +
                    "However, Saxon does not currently enforce this rule.",
                    this);
        }
    }

}
