package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:annotation element in a schema tree.
 * <p/>
 * <p>XML Representation Summary: xs:annotation Element Information Item
 * <p/>
 * <annotation
 * id = ID
 * {any attributes with non-schema namespace . . .}>
 * Content: (appinfo | documentation)*
 * </annotation>
 * </p>
 */

public class XSDAnnotation extends SchemaElement {

    public XSDAnnotation() {
        super();
    }

    /**
     * Prepare the attribute list for the xs:annotation element.
     *
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void prepareAttributes()
            throws SchemaException {
        AttributeMap atts = attributes();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    /**
     * Validate this element.
     *
     * @param compiler the schema compiler
     *
     * @throws SchemaException if any error is found that prevents compilation of the schema.
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            // only xs:appinfo and xs:documentation children are allowed
            if (fp != 581 && fp != 590) {
                illegalElement(child);
            }
        }
    }

}
