package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:simpleContent elements in a schema document
 */
public class XSDSimpleContent extends SchemaElement {

    /**
     * Prepare the attributes of the element node
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    /**
     * Validate the xs:simpleContent element.
     * <p>Its content must match
     * (annotation?, (restriction | extension))</p>
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
    }

    /**
     * From state 0, terms 593 and 616 are accepted once and lead to the final state 1, while xs:annotation
     * leads to state 2.
     */
    private static final int[] state0terms = new int[]{
            593,
            616,
            StandardNames.XSD_ANNOTATION
    };
    private static final int[] state0targets = new int[]{
            1,
            1,
            2
    };

    /**
     * State 1 has no outgoing terms, so nothing may follow the first 593 or 616 child.
     */
    private static final int[] state1terms = new int[]{
    };
    private static final int[] state1targets = new int[]{
    };

    /**
     * State 2 allows 593 or 616 but not another xs:annotation, so at most one xs:annotation may
     * appear, and only first.
     */
    private static final int[] state2terms = new int[]{
            593,
            616
    };
    private static final int[] state2targets = new int[]{
            1,
            1
    };

    private static final int[][] stateTerms = new int[][]{
            state0terms,
            state1terms,
            state2terms
    };

    private static final int[][] stateTargets = new int[][]{
            state0targets,
            state1targets,
            state2targets
    };


    /**
     * Test whether a given state is a final state or not.
     */

    @Override
    protected boolean isFinalState(int state) {
        // Only state 1 is final, so an element with no children, or with only an xs:annotation child, is
        // rejected.
        return state == 1;
    }


}
