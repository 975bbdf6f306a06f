package com.welromex.ee.schema.sdoc;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.SchemaException;

/**
 * A schema document as read into memory: either a source schema document, built as a tree
 * of {@link SchemaElement} nodes whose outermost element is an {@link XSDSchema}, or a compiled
 * schema (an SCM document), built as an ordinary tree.
 */

public class SchemaDocument {

    /**
     * A document whose outermost element is in this namespace is treated as a compiled schema.
     */
    private static final String SCM_NAMESPACE = "http://ns.welromex.com/schema-component-model";

    private final TreeInfo document;

    public SchemaDocument(TreeInfo document) {
        this.document = document;
    }

    /**
     * Get the tree holding the schema document
     * @return the tree
     */

    public TreeInfo getDocument() {
        return document;
    }

    private NodeInfo getOutermostElement() {
        // Returns null when the tree has no element child. Both callers allow for that:
        // isCompiledSchemaDocument returns false, and getXSDSchema throws.
        return document.getRootNode().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
    }

    /**
     * Ask whether this is a compiled schema (in the schema component model namespace) rather than
     * a source schema document
     * @return true if this is a compiled schema
     */

    public boolean isCompiledSchemaDocument() {
        NodeInfo top = getOutermostElement();
        return top != null && SCM_NAMESPACE.equals(top.getURI());
    }

    /**
     * Get the xs:schema element of a source schema document
     * @return the xs:schema element
     * @throws SchemaException if the outermost element is not xs:schema
     */

    public XSDSchema getXSDSchema() throws SchemaException {
        NodeInfo top = getOutermostElement();
        // This is true only when the tree was built with SchemaNodeFactory. An xs:schema element
        // in an ordinary tree fails the test.
        if (top instanceof XSDSchema) {
            return (XSDSchema) top;
        }
        throw new SchemaException("Outermost element of schema document must be xs:schema");
    }

    /**
     * Get the target namespace of a source schema document
     * @return the target namespace, or "" if there is none
     * @throws SchemaException if the outermost element is not xs:schema
     */

    public String getTargetNamespace() throws SchemaException {
        return getXSDSchema().getTargetNamespace();
    }
}
