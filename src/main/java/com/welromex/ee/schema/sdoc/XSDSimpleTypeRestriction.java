/*
 * Fills in the enclosing simple type's definition from a restriction element inside a simpleType.
 * prepareAttributes resolves the optional base attribute and sets it as the base type. validate
 * checks the child order and requires exactly one of a base attribute or a nested simpleType.
 * postValidate, which runs later, takes the base from a nested simpleType when there is one, adds
 * each facet-like child as a facet, and reports repeats of the once-only kinds.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.PreprocessFacet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * This represents a restriction element within a simpleType definition
 */

public class XSDSimpleTypeRestriction extends SchemaElement {

    /**
     * The definition of the enclosing simple type; this element adds its base type and facets
     * directly to it rather than building a new one.
     */
    private SimpleTypeDefinition typeDefinition = null;
    /**
     * Records whether the base attribute was present; validate uses it to enforce the choice
     * between base and a nested simpleType.
     */
    private boolean foundBase = false;

    /**
     * Process the attributes of this element
     *
     * @throws SchemaException if a schema syntax error is found
     */

    @Override
    public void prepareAttributes() throws SchemaException {

        typeDefinition = getContainingSimpleType();

        AttributeMap atts = attributes();

        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);

        processId();

        String base = atts.getValue("", "base");
        // The flag is set before the name is resolved, so a base that cannot be resolved still
        // counts as present in validate.
        foundBase = base != null;
        if (foundBase) {
            int baseFingerprint;
            try {
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(baseFingerprint, base, "a base type");

            // When a base attribute exists, the base is set at this stage; a nested simpleType
            // sets it in postValidate instead.
            TypeReference ref = new TypeReference(baseFingerprint, typeDefinition.getConfiguration(), this);
            typeDefinition.setBaseTypeReference(ref);

        }
    }

    /**
     * Validate the element according to the rules for its XSD element type
     *
     * @throws SchemaException if the content of the element is invalid
     */
    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);

        boolean foundSimpleType = false;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // A base attribute and a nested simpleType exclude each other; the first simpleType
            // child found with a base present is reported, and the check stops.
            if (fp == StandardNames.XS_SIMPLE_TYPE) {
                foundSimpleType = true;
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    return;
                }
            }

        }

        // With neither a base attribute nor a nested simpleType, the type would have no base, so
        // this case is an error.
        if (!foundBase && !foundSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }                                                           
    }

    // Content-model automaton: for each state, the permitted child element fingerprints
    // and the states they lead to
    private static final int[] state0terms = {
        609,
        595,
        605,
        StandardNames.XS_SIMPLE_TYPE,
        StandardNames.XSD_ANNOTATION,
        614,
        592,
        604,
        608,
        601,
        626,
        603,
        607,
        622,
        623,
        583,
        277,
        278,
        279,
        610,
        606
    };
    /**
     * Parallel to state0terms: simpleType leads to 2, annotation to 3, and every other term to 1.
     */
    private static final int[] state0targets = {
            1,
            1,
            1,
            2,
            3,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1
    };
    /**
     * State 1, reached after a facet-like child, drops annotation and simpleType, so both must
     * come before any facet.
     */
    private static final int[] state1terms = {
        609,
        595,
        605,
        614,
        592,
        604,
        608,
        601,
        626,
        603,
        607,
        622,
        623,
        583,
        610,
        606,
        277,
        278,
        279
    };
    private static final int[] state1targets = {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1
    };
    /**
     * State 2, reached after the nested simpleType, accepts only the facet-like children.
     */
    private static final int[] state2terms = {
        609,
        595,
        605,
        614,
        592,
        604,
        608,
        601,
        626,
        603,
        607,
        622,
        623,
        583,
        610,
        606,
        277,
        278,
        279
    };
    private static final int[] state2targets = {
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1
    };
    /**
     * State 3, reached after annotation, still allows the nested simpleType.
     */
    private static final int[] state3terms = {
        609,
        595,
        605,
        StandardNames.XS_SIMPLE_TYPE,
        614,
        592,
        604,
        608,
        601,
        626,
        603,
        607,
        622,
        623,
        583,
        610,
        606,
        277,
        278,
        279
    };
    private static final int[] state3targets = {
            1,
            1,
            1,
            2,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
            1
    };
    /**
     * For example, annotation, simpleType and then the child with fingerprint 609 pass through
     * states 0, 3, 2 and 1.
     */
    private static final int[][] stateTerms = {
            state0terms,
            state1terms,
            state2terms,
            state3terms
    };
    private static final int[][] stateTargets = {
            state0targets,
            state1targets,
            state2targets,
            state3targets
    };

    

    @Override
    protected boolean isFinalState(int state) {
        // Every state accepts, so the automaton allows empty content; the base-or-simpleType rule
        // in validate covers that case.
        return state == 0 || state == 1 || state == 2 || state == 3;
    }

    

    /**
     * Perform second-level validation: this is called after the complete schema has been constructed
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Fingerprints already handled in the once-only group, so that a repeat can be reported.
        IntSet facetsSeen = new IntHashSet();

        for (NodeInfo child : children()) {
            if (typeDefinition != null) { // defence against earlier errors
            int fp = child.getFingerprint();
            switch (fp) {

                // The nested simpleType's fingerprint replaces any base; validate has already made
                // sure no base attribute was given.
                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition type = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(type.getFingerprint(), compiler.getConfiguration(), this);
                    typeDefinition.setBaseTypeReference(ref);
                    break;


                case 278:
                case 279:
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
                    // Each fingerprint in this group, including 278 and 279, may occur at most
                    // once.
                    if (facetsSeen.contains(fp)) {
                        error("The " + child.getDisplayName() + " facet must not appear more than once");
                    }
                    facetsSeen.add(fp);
                    // fall through
                case 592:
                case 614:
                    Facet facet = ((XSDFacet) child).getFacet();
                    if (facet != null) {
                        typeDefinition.addFacet(facet);
                    }
                    break;

                case 277:
                    // This child is reported as an error under XSD 1.0; the child's action and
                    // reverse action are combined into a single PreprocessFacet.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("To use saxon:preprocess, you must set xsdversion=1.1");
                    }
                    Assertion action = ((SaxonPreprocess) child).getAction();
                    Assertion reverseAction = ((SaxonPreprocess) child).getReverseAction();
                    Facet af2 = new PreprocessFacet(action, reverseAction);
                    typeDefinition.addFacet(af2);
                    break;

                case 583:
                    // This child is reported as an error under XSD 1.0; its assertion becomes a
                    // facet that carries the assertion's message.
                    if (compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("To use xs:assertion, you must set xsdversion=1.1");
                    }
                    Assertion assertion = ((XSDAssert) child).getAssertion();
                    Facet af = new AssertionFacet(assertion);
                    af.setMessage(assertion.getMessage());
                    typeDefinition.addFacet(af);
                    break;




                default:
                    break;
            }
        }
    }

    }


}
