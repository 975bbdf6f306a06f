/*
 * Turns a simpleContent restriction inside a complexType into two linked definitions: the
 * enclosing complex type, which gets restriction derivation, a base type, attributes and asserts,
 * and a new anonymous SimpleTypeDefinition that describes the content value and collects the
 * facets. prepareAttributes must run first, because it creates both objects and records the base
 * attribute on the complex type. validate checks the child order against the state tables and,
 * when there is no nested simpleType, copies the complex type's base onto the content type.
 * postValidate then sends each child to one of the two definitions by its fingerprint and reports
 * repeated once-only facets.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * This represents a simpleContent restriction element within a complexType definition
 */

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * Enclosing complex type, found in prepareAttributes; it receives the derivation method, the
     * base type reference and, in postValidate, the attribute, attribute group, wildcard and
     * assert children.
     */
    private UserComplexType complexType = null;
    /**
     * Anonymous content type built in prepareAttributes; facet children are added to it, and its
     * base is set either in validate or from a nested simpleType in postValidate.
     */
    private SimpleTypeDefinition simpleTypeDef = null;

    /**
     * Process the attributes of this element
     *
     * @throws SchemaException if a schema syntax error is found
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        try {
            // If no enclosing complex type is found, the error is reported against this element
            // and the rest of the setup is skipped, which leaves both fields null.
            complexType = getContainingComplexType();
        } catch (SchemaException e) {
            e.setLocator(this);
            error(e);
            return;
        }
        // The enclosing complex type is marked as derived by restriction before any attribute is
        // read, so this holds even when the base attribute is missing or bad.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        // The content type is a separate definition, flagged as simple content, derived by
        // restriction, and tied to the complex type as its context component.
        simpleTypeDef = new SimpleTypeDefinition((EnterpriseConfiguration) getConfiguration());
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        simpleTypeDef.setContextComponent(complexType);
        // The content type gets an allocated anonymous name and is registered with the schema at
        // once, so the reference built next can resolve it by fingerprint.
        NodeName nn = allocateAnonymousTypeCode();
        simpleTypeDef.setTypeName(nn.getStructuredQName(), nn.getFingerprint());
        schema.addType(simpleTypeDef);

        // The reference gets its target directly, since the definition object is already at hand;
        // the complex type reaches its content type only through this reference.
        TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(),
                (EnterpriseConfiguration) getConfiguration(), this);
        ref.setTarget(simpleTypeDef);
        complexType.setSimpleContentTypeReference(ref);

        AttributeMap atts = attributes();

        processId();

        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        // A missing base is reported, but processing still completes, and the complex type is then
        // left without a base type reference.
        String base = atts.getValue("", "base");
        if (base == null) {
            missingAttribute("base");
        } else {
            int baseFingerprint;
            try {
                // Unprefixed names use the default namespace; if the QName cannot be resolved, the
                // error message is reported and the base is not recorded.
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");

            // The base goes onto the complex type, not onto simpleTypeDef; validate copies it to
            // simpleTypeDef only when there is no nested simpleType.
            TypeReference baseType = new TypeReference(baseFingerprint, (EnterpriseConfiguration) getConfiguration(), this);
            complexType.setBaseTypeReference(baseType);

        }


    }

    /**
     * Validate the element according to the rules for its XSD element type
     *
     * @throws SchemaException if the content of the element is invalid
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        // The child order is checked against the state tables below before the children are
        // inspected.
        checkContentModel(stateTerms, stateTargets, true);

        boolean foundSimpleType = false;
        for (NodeInfo child : children()) {
            String name = child.getLocalPart();
            if ("simpleType".equals(name)) {
                foundSimpleType = true;
            }
        }

        // When a nested simpleType is present, this branch is skipped and postValidate sets the
        // content type's base from that child instead.
        if (!foundSimpleType) {
            // without a simpleType child, the content type is based directly on the base type
            TypeReference ref = new TypeReference(complexType.getBaseTypeFingerprint(),
                    (EnterpriseConfiguration) getConfiguration(), this);
            simpleTypeDef.setBaseTypeReference(ref);
        }
    }


    // Content-model automaton: for each state, the permitted child element fingerprints
    // and the states they lead to
    private static final int[] state0terms = {
        608,
        622,
        StandardNames.XSD_ANNOTATION,
        614,
        604,
        583,
        601,
        606,
        StandardNames.XSD_ANY_ATTRIBUTE,
        607,
        StandardNames.XSD_ATTRIBUTE_GROUP,
        StandardNames.XS_SIMPLE_TYPE,
        626,
        603,
        StandardNames.XSD_ASSERT,
        595,
        609,
        623,
        610,
        592,
        605,
        StandardNames.XSD_ATTRIBUTE,
        -1
    };
    /**
     * Each target pairs with the term at the same index in state0terms: annotation leads to 4, the
     * nested simpleType to 6, anyAttribute to 2, assert to 3, attribute and attributeGroup to 5,
     * and every other term, including the trailing -1, leads to 1.
     */
    private static final int[] state0targets = {
            1,
            1,
            4,
            1,
            1,
            1,
            1,
            1,
            2,
            1,
            5,
            6,
            1,
            1,
            3,
            1,
            1,
            1,
            1,
            1,
            1,
            5,
            1
    };
    /**
     * State 1 is reached after one of the numbered children; it drops annotation and simpleType,
     * so those can no longer follow.
     */
    private static final int[] state1terms = {
        608,
        622,
        614,
        604,
        583,
        601,
        606,
        StandardNames.XSD_ANY_ATTRIBUTE,
        607,
        StandardNames.XSD_ATTRIBUTE_GROUP,
        626,
        603,
        StandardNames.XSD_ASSERT,
        595,
        609,
        623,
        610,
        592,
        605,
        StandardNames.XSD_ATTRIBUTE,
        -1
    };
    private static final int[] state1targets = {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2,
            1,
            5,
            1,
            1,
            3,
            1,
            1,
            1,
            1,
            1,
            1,
            5,
            1
    };
    /**
     * After anyAttribute, only assert may follow.
     */
    private static final int[] state2terms = {
            StandardNames.XSD_ASSERT
    };
    private static final int[] state2targets = {
            3
    };
    /**
     * State 3 loops on assert, so once an assert appears, nothing else may follow it.
     */
    private static final int[] state3terms = {
            StandardNames.XSD_ASSERT
    };
    private static final int[] state3targets = {
            3
    };
    /**
     * State 4, reached after annotation, accepts the same terms as state 0 except a second
     * annotation.
     */
    private static final int[] state4terms = {
            608,
            622,
            614,
            604,
            583,
            601,
            606,
            StandardNames.XSD_ANY_ATTRIBUTE,
            607,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            StandardNames.XS_SIMPLE_TYPE,
            626,
            603,
            StandardNames.XSD_ASSERT,
            595,
            609,
            623,
            610,
            592,
            605,
            StandardNames.XSD_ATTRIBUTE,
            -1
    };
    private static final int[] state4targets = {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2,
            1,
            5,
            6,
            1,
            1,
            3,
            1,
            1,
            1,
            1,
            1,
            1,
            5,
            1
    };
    /**
     * State 5, reached after attribute or attributeGroup, drops all the numbered children, so
     * facet-like children cannot come after attributes.
     */
    private static final int[] state5terms = {
            StandardNames.XSD_ANY_ATTRIBUTE,
            StandardNames.XSD_ASSERT,
            StandardNames.XSD_ATTRIBUTE,
            StandardNames.XSD_ATTRIBUTE_GROUP
    };
    private static final int[] state5targets = {
            2,
            3,
            5,
            5
    };
    /**
     * State 6, reached after the nested simpleType, matches state 1, so neither annotation nor a
     * second simpleType may follow.
     */
    private static final int[] state6terms = {
            608,
            622,
            614,
            604,
            583,
            601,
            606,
            StandardNames.XSD_ANY_ATTRIBUTE,
            607,
            StandardNames.XSD_ATTRIBUTE_GROUP,
            626,
            603,
            StandardNames.XSD_ASSERT,
            595,
            609,
            623,
            610,
            592,
            605,
            StandardNames.XSD_ATTRIBUTE,
            -1
    };
    private static final int[] state6targets = {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            2,
            1,
            5,
            1,
            1,
            3,
            1,
            1,
            1,
            1,
            1,
            1,
            5,
            1
    };
    /**
     * Indexed by state number: stateTerms[s][i] leads to stateTargets[s][i]. For example,
     * annotation, simpleType, attribute, assert passes through states 0, 4, 6, 5 and 3.
     */
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms,
            state4terms,
            state5terms,
            state6terms
    };

    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets,
            state3targets,
            state4targets,
            state5targets,
            state6targets
    };
    
    private static final int WILD = -1;

    

    @Override
    protected boolean isFinalState(int state) {
        // Every state accepts, so any sequence the tables allow is complete, and that includes an
        // element with no children.
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6;
    }

    /**
     * Perform second-level validation: this is called after the complete schema has been constructed
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        
        // Fingerprints already handled in the once-only facet group, so that a repeat can be
        // reported.
        IntSet facetsSeen = new IntHashSet();
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                // Attribute declarations, attribute groups and the wildcard go onto the complex
                // type, not the content type.
                case StandardNames.XSD_ATTRIBUTE:
                    AttributeUse attrDecl = ((XSDAttribute) child).getAttributeUse();
                    complexType.addAttributeUse(attrDecl);
                    break;

                // Children with the XSD_ASSERT fingerprint become assertions on the complex type
                // as a whole, unlike fingerprint 583, which becomes a facet on the content type.
                case StandardNames.XSD_ASSERT:
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    complexType.addAssertion(assertion);
                    break;

                case 583:
                    // This child is reported as an error under XSD 1.0; its assertion is wrapped
                    // in an AssertionFacet that carries the assertion's message.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("To use xs:assertion, you must set xsdversion=1.1");
                    }
                    assertion = ((XSDAssert) child).getAssertion();
                    Facet af = new AssertionFacet(assertion);
                    af.setMessage(assertion.getMessage());
                    // simpleTypeDef is null only when prepareAttributes stopped before creating
                    // it.
                    if (simpleTypeDef != null) {
                        simpleTypeDef.addFacet(af);
                    }
                    break;

                case StandardNames.XSD_ANY_ATTRIBUTE:
                    AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                    complexType.setAnyAttribute(wildcard);
                    break;

                case StandardNames.XSD_ATTRIBUTE_GROUP:
                    AttributeGroupReference attrGroupRef = ((XSDAttributeGroup) child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(attrGroupRef);
                    break;

                // The nested simpleType's fingerprint becomes the content type's base; this is the
                // alternative to the base set in validate.
                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(type.getFingerprint(),
                            (EnterpriseConfiguration) getConfiguration(), this);
                    simpleTypeDef.setBaseTypeReference(ref);
                    break;

                case 595:
                case 601:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610:
                case 622:
                case 623:
                case 626:
                    // Each fingerprint in this group may occur at most once; for example, a second
                    // child with fingerprint 609 is reported through facetsSeen.
                    if (facetsSeen.contains(fp)) {
                        error("The " + child.getDisplayName() + " facet must not appear more than once");
                    }
                    facetsSeen.add(fp);
                    // fall through
                case 592:
                case 614:
                    Facet facet = ((XSDFacet) child).getFacet();
                    if (facet != null && simpleTypeDef != null) {
                        simpleTypeDef.addFacet(facet);
                    }
                    break;

                default:
                    break;
            }
        }
    }


}
