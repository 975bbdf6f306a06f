/*
 * Processes an xs:openContent element within a complex type. prepareAttributes checks mode, which
 * defaults to interleave. validate walks the children through a three-state table and takes the
 * wildcard from the xs:any child. With mode none there must be no wildcard, and with any other
 * mode there must be one. getMode and getElementWildcard give the results once validate has run.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Schema element representing an xs:openContent operation within the definition of a complex type.
 */
public class XSDOpenContent extends AnnotationParent {
    /**
     * Kept when the attribute is absent or its value is rejected.
     */
    private String mode = "interleave";
    private ElementWildcard wildcard;

    /**
     * Validate the attributes on an element node.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {

        AttributeMap atts = attributes();
        String[] allowed = {"id", "mode"};
        allowAttributes(atts, allowed);
        processId();

        // Trimmed first, so " suffix " is accepted as suffix.
        String attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            if (attValue.equals("interleave") ||
                    attValue.equals("suffix") ||
                    attValue.equals("none")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix' or 'none");
            }
        }

    }

    public void validate(SchemaCompiler compiler) throws SchemaException {

        // Checks the order and count of children against the state tables below before the loop
        // reads them.
        checkContentModel(stateTerms, stateTargets, false);

        for (NodeInfo child: children()) {
            int fp = child.getFingerprint();
            switch (fp) {

                case StandardNames.XSD_ANY:
                    if ("none".equals(mode)) {
                        error("When mode='none', the <xs:openContent> element must not have an <xs:any> child element");
                    } else {
                        wildcard = ((XSDAny) child).getElementWildcard();
                    }
                    break;

                default:
                    break;
            }
        }
        // A missing wildcard is reported, and mode is set to none so that callers never see a
        // non-none mode with a null wildcard.
        if (wildcard == null && !"none".equals(mode)) {
            error("Except when mode='none', the <xs:openContent> element must have an <xs:any> child element");
            mode = "none";
        }
    }

    // content model: optional xs:annotation followed by optional xs:any
    private final static int[] state0terms = {StandardNames.XSD_ANNOTATION, StandardNames.XSD_ANY};
    /**
     * Each terms array pairs by position with its targets array: from state 0, annotation goes to
     * 1 and any goes to 2; from state 1, any goes to 2; state 2 accepts nothing. So "annotation,
     * any" passes and "any, annotation" fails.
     */
    private final static int[] state0targets = {1, 2};

    private final static int[] state1terms = {StandardNames.XSD_ANY};
    private final static int[] state1targets = {2};

    private final static int[] state2terms = {};
    private final static int[] state2targets = {};

    private final static int[][] stateTerms = {state0terms, state1terms, state2terms};
    private final static int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Every state is accepting, so an empty element or one with a single child passes the order
     * check.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2;
    }

    public String getMode() {
        return mode;
    }

    public ElementWildcard getElementWildcard() {
        return wildcard;
    }

}
