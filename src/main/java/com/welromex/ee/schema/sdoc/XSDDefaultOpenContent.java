/*
 * Records a schema-wide default open content wildcard from an XSD 1.1 xs:defaultOpenContent
 * element. prepareAttributes reads mode and appliesToEmpty. validate checks the children, then
 * passes the xs:any wildcard with those settings to the enclosing schema, where complexType
 * assembly picks it up.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.Wildcard;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;

/**
 * Handler for xs:defaultOpenContent elements in a schema document
 */

public class XSDDefaultOpenContent extends AnnotationParent {

    /**
     * Defaults used when the attributes are absent: no application to empty content, and
     * interleave mode.
     */
    private boolean appliesToEmpty = false;
    private String mode = "interleave";

    public XSDDefaultOpenContent() {
    }

    @Override
    public void prepareAttributes() throws SchemaException {
        if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == Configuration.XSD10) {
            error("The xs:defaultOpenContent element requires XSD 1.1 to be enabled");
        }

        AttributeMap atts = attributes();
        String[] allowed = {"appliesToEmpty", "id", "mode"};
        allowAttributes(atts, allowed);
        processId();

        String attValue;

        attValue = atts.getValue("", "appliesToEmpty");
        if (attValue != null) {
            appliesToEmpty = parseBooleanAttribute("appliesToEmpty", attValue);
        }

        attValue = Whitespace.trim(atts.getValue("", "mode"));
        if (attValue != null) {
            // Only interleave and suffix are allowed here; an invalid value is reported and
            // interleave is kept.
            if (attValue.equals("interleave") || attValue.equals("suffix")) {
                mode = attValue;
            } else {
                invalidAttributeValue("mode", attValue, "Must be 'interleave' or 'suffix'");
            }
        }
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        this.checkContentModel(stateTerms, stateTargets, false);
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case StandardNames.XSD_ANY:
                    Wildcard wildcard = ((XSDAny)child).getElementWildcard().getWildcard();
                    getXSDSchema().setDefaultOpenContent(wildcard, mode, appliesToEmpty);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * From state 0 an annotation leads to state 2, which allows only xs:any, and xs:any leads to
     * state 1, which allows nothing more. Because only state 1 is final, exactly one xs:any is
     * required, optionally preceded by one annotation.
     */
    private static final int[] state0terms = {StandardNames.XSD_ANY, StandardNames.XSD_ANNOTATION};
    private static final int[] state0targets = {1, 2};
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};
    private static final int[] state2terms = {StandardNames.XSD_ANY};
    private static final int[] state2targets = {1};

    private static final int[][] stateTerms = { state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    @Override
    protected boolean isFinalState(int state) {
        return state == 1;
    }
}
