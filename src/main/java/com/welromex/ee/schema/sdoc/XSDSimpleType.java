/*
 * Builds a SimpleTypeDefinition from a simpleType element, either named at top level or anonymous
 * and nested. prepareAttributes creates the definition, gives it a name and fingerprint, and
 * applies the final prohibitions. It registers anonymous types with the schema at once. validate
 * checks that exactly one derivation child is present, optionally after an annotation, and records
 * the derivation method that child implies. postValidate either carries out a redefinition by
 * renaming the old type and basing the new one on it, or checks for self-derivation and sets the
 * context component for types nested in a list or union.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserSimpleType;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * This represents a simpleType definition element in the schema hierarchy (or an anonymous
 * equivalent such as a simpleType nested within an element or list element).
 */

public class XSDSimpleType extends SchemaElement {

    /**
     * True when the parent is a redefine element; it turns off the duplicate-name check and
     * selects the redefinition branch of postValidate.
     */
    private boolean isRedefinition;
    private SimpleTypeDefinition simpleTypeDef = null;
    /**
     * Set in validate when the child with fingerprint 616 is found; postValidate requires it for
     * redefinitions.
     */
    boolean foundRestriction = false;

    /**
     * Process the attributes of this element
     *
     * @throws SchemaException if a schema syntax error is found
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        isRedefinition = getParent() instanceof XSDRedefine;

        AttributeMap atts = attributes();
        // A top-level simpleType must have a name and may have final; a nested one may carry only
        // id.
        if (isTopLevel()) {
            String[] allowed = {"final", "id", "name"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        }

        String name = atts.getValue("", "name");
        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration) getConfiguration());
        simpleTypeDef.setLocator(this);

        // The containing document's URI is stored so that a redefinition can compare it with the
        // document named by the redefine element.
        simpleTypeDef.setSchemaDocumentURI(getParent().getSystemId());

        processId();

        if (name != null) {
            StructuredQName typeName = null;
            try {
                // The name must be placed in the target namespace; if that fails, the error is
                // reported and StandardNames.SQ_XS_INVALID_NAME is used so a fingerprint can still
                // be allocated.
                typeName = getComponentName(name, REQUIRE_TARGET_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                typeName = StandardNames.SQ_XS_INVALID_NAME;
            }
            int fp = getNamePool().allocateFingerprint(typeName.getURI(), typeName.getLocalPart());
            simpleTypeDef.setTypeName(typeName, fp);
            // A duplicate is reported only outside a redefine, only when the schema already holds
            // a type with this name, and only when the fingerprint is above 1023. Named types are
            // not added to the schema here.
            if (!isRedefinition && schema.getSchemaType(simpleTypeDef.getTypeName()) != null && fp > 1023) {
                duplicate("type", name);
            }

        } else {
            // An anonymous type gets an allocated name and is added to the schema at once, unlike
            // a named type.
            NodeName nn = allocateAnonymousTypeCode();
            simpleTypeDef.setTypeName(nn.getStructuredQName(), nn.getFingerprint());
            schema.addType(simpleTypeDef);
        }

        String finalVal = atts.getValue("", "final");
        if (finalVal == null) {
            // Without a final attribute, the schema element's finalDefault applies; otherwise the
            // value is parsed with the mask 15.
            simpleTypeDef.setFinalProhibitions(getXSDSchema().getFinalDefault());
        } else {
            int f = parseFinalOrBlock("final", finalVal, 15);
            simpleTypeDef.setFinalProhibitions(f);
        }

    }

    /**
     * Get the type definition contained in this xs:simpleType element. The value may be null if an error has
     * already been reported.
     * @return the type definition 
     * @throws SchemaException
     */
    
    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        return simpleTypeDef;
    }


    /**
     * Validate the element according to the rules for its XSD element type
     *
     * @throws SchemaException if the content of the element is invalid
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The child order is checked against the state tables below before the derivation method
        // is read.
        checkContentModel(stateTerms, stateTargets, false);

        // record the derivation method
        for (NodeInfo child : children()) {
            // The tables admit exactly one of fingerprints 616, 624 and 602, so valid content sets
            // one derivation method: restriction, union or list.
            switch (child.getFingerprint()) {
                case 616:
                    foundRestriction = true;
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
                    break;
                case 624:
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_UNION);
                    break;
                case 602:
                    simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_LIST);
                    break;
                default:
                    break;
            }
        }


    }

    // Content-model automaton: for each state, the permitted child element fingerprints
    // and the states they lead to
    private static final int[] state0terms = {
        602,
        624,
        616,
        StandardNames.XSD_ANNOTATION
    };
    /**
     * annotation leads to state 2, and any of the three derivation children leads straight to
     * state 1.
     */
    private static final int[] state0targets = {
            1,
            1,
            1,
            2
    };
    /**
     * State 1 has no terms, so nothing may follow the derivation child.
     */
    private static final int[] state1terms = {
    };
    private static final int[] state1targets = {
    };
    private static final int[] state2terms = {
            602,
            624,
            616
    };
    private static final int[] state2targets = {
            1,
            1,
            1
    };
    /**
     * For example, annotation followed by the child with fingerprint 616 passes through states 0,
     * 2 and 1.
     */
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms
    };
    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets
    };

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 accepts, so empty content or an annotation alone is rejected.
        return state == 1;
    }

    

    /**
     * Perform second-level validation: this is called after the complete schema has been constructed
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (isRedefinition) {
            PreparedSchema externalSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // When the redefine element did not produce both schemas, the redefinition is skipped
            // without further checks.
            if (externalSchema != null && redefinedSchema != null) {
                if (!foundRestriction) {
                    error("A redefined simple type must be a restriction");
                    return;
                }
                // The restriction's base must have this type's own fingerprint, so a redefinition
                // always restricts the type of the same name.
                if (simpleTypeDef.getBaseTypeFingerprint() != simpleTypeDef.getFingerprint()) {
                    error("A redefined simple type must be based on the type with the same name");
                    return;
                }
                // The old type is looked up by the shared name in the external schema, and it must
                // be a user-defined type.
                SimpleType oldSType = externalSchema.getSimpleType(simpleTypeDef.getTypeName());
                if (oldSType == null) {
                    error("Cannot redefine the simple type " + simpleTypeDef.getDescription() +
                            " because it is not present in the redefined schema");
                    return;
                } else if (!(oldSType instanceof UserSimpleType)) {
                    error("Cannot redefine a built-in simple type (" + simpleTypeDef.getDescription() + ')');
                    return;
                } else if (!((XSDRedefine) getParent()).getExternalSchemaDocumentURI().equals(
                        ((UserSimpleType) oldSType).getSchemaDocumentURI())) {
                    compiler.warning("The redefined simple type was found, but not in the schema document referenced by" +
                                " the schemaLocation attribute of the containing <xs:redefine> element. " +
                                "This is not allowed by the XSD specification. However, Saxon does not currently " +
                                "enforce this rule.", this);
                }

                // Each redefinition sits one level above the type it replaces; for example, an old
                // type at level 0 gives level 1.
                simpleTypeDef.setRedefinitionLevel(oldSType.getRedefinitionLevel() + 1);

                // first give the old definition a unique name
                UserSimpleType oldType = (UserSimpleType) oldSType;
                String uri = getXSDSchema().getTargetNamespace();
                NamePool pool = getNamePool();
                String localName = simpleTypeDef.getName();
                String prefix = simpleTypeDef.getTypeName().getPrefix();

                // assign a new name to the old type
                String newLocalName = localName + '_' + simpleTypeDef.hashCode();
                int newFingerprint = pool.allocateFingerprint(uri, newLocalName);
                oldType.setTypeName(new StructuredQName(prefix, uri, newLocalName), newFingerprint);

                // the new type is based on the renamed old type

                TypeReference ref = new TypeReference(newFingerprint, simpleTypeDef.getConfiguration(), this);
                simpleTypeDef.setBaseTypeReference(ref);

                // Now add both to the redefined schema
                redefinedSchema.addType(oldType);
                redefinedSchema.addType(simpleTypeDef);

            }

        } else {
            // A fingerprint of -1 skips the self-base check.
            int fp = simpleTypeDef.getFingerprint();

            if (fp != -1 && fp == simpleTypeDef.getBaseTypeFingerprint()) {
                error("A simple type must not be based on itself");
            }
            // Inside a list or union, the grandparent is cast to XSDSimpleType, and its definition
            // becomes this type's context component.
            if (getParent() instanceof XSDList || getParent() instanceof XSDUnion) {
                XSDSimpleType parentType = (XSDSimpleType) getParent().getParent();
                simpleTypeDef.setContextComponent(parentType.getSimpleTypeDefinition());
            }
        }
    }


}
