/*
 * Builds a Notation from an xs:notation element: a name qualified in the target namespace, plus
 * public and/or system identifiers, at least one of which is required. Each problem is reported
 * without stopping, so the notation still receives a name and whichever identifiers exist.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Notation;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    /**
     * Validate the attributes on an element node.
     *
     * @throws SchemaException if invalid attributes are found
     */

    public void prepareAttributes() throws SchemaException {

        notation = new Notation(getSchema().getConfiguration(), this);

        AttributeMap atts = attributes();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);

        processId();

        String name = atts.getValue( "", "name");

        if (name == null) {
            missingAttribute("name");
            // A missing name gets a placeholder built from this object's hash code, so compilation
            // can go on after the error.
            name = "unnamed-notation-" + hashCode();
        }

        // This fallback name is kept when the name cannot be resolved, so setNotationName always
        // receives a value.
        StructuredQName nc = StandardNames.SQ_XS_INVALID_NAME;
        try {
            nc = getComponentName(name, REQUIRE_TARGET_NS);
        } catch (SchemaException err) {
            error(err.getMessage());
        }
        notation.setNotationName(nc);


        String publicAtt = atts.getValue("", "public");
        if (publicAtt != null) {
            notation.setNotationPublicId(publicAtt);
        }

        String systemAtt = atts.getValue("", "system");
        if (systemAtt != null) {
            notation.setNotationSystemId(systemAtt);
        }

        // Each identifier is optional on its own, but a notation with neither is an error.
        if (publicAtt == null && systemAtt == null) {
            error("A notation must have either a public identifier or a system identifier");
        }
    }

    public Notation getNotation() {
        return notation;
    }

}
