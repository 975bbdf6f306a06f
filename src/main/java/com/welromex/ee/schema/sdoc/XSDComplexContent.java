package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:complexContent elements in schema.<br>
 */
public class XSDComplexContent extends SchemaElement {

    /**
     * Null means the attribute was absent, which is not the same as an explicit false.
     */
    private Boolean mixed = null;

    @Override
	public void prepareAttributes() throws SchemaException {
    	AttributeMap atts = attributes();
        allowAttributes(atts, new String[]{"id", "mixed"});
        processId();
        String mixedAtt = atts.getValue("", "mixed");
        if (mixedAtt != null) {
            mixed = parseBooleanAttribute("mixed", mixedAtt);
        }
    }

    @Override
	public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    // State tables for the content model, as fingerprints of schema element names
    /*@NotNull*/ private final static int[] state0terms = new int[]{
                616,
                593,
                StandardNames.XSD_ANNOTATION
            };
    /**
     * Annotation may come only first; after either child (state 1) nothing else is allowed.
     */
    private final static int[] state0targets = new int[]{1, 1, 2};
    /*@NotNull*/ private final static int[] state1terms = new int[]{};
    /*@NotNull*/ private final static int[] state1targets = new int[]{};
    /*@NotNull*/ private final static int[] state2terms = new int[]{
                616,
                593,
            };
    private final static int[] state2targets = new int[]{1, 1};
    /*@NotNull*/ private final static int[][] stateTerms = new int[][]{
                state0terms, state1terms, state2terms
            };
    /*@NotNull*/ private final static int[][] stateTargets = new int[][]{
                state0targets, state1targets, state2targets
            };

    @Override
	protected boolean isFinalState(int state) {
        // Only state 1 is accepting, so exactly one child other than an annotation is required.
        return state == 1;
    }

    /**
     * Get the value of the mixed attribute of the complexContent element.
     *
     * @return the value of the mixed attribute as a Boolean (with null meaning the attribute
     * was not present)
     */

    public Boolean getMixedAttribute() {
        return mixed;
    }
}
