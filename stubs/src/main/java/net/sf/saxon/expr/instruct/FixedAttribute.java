// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

/** An attribute whose name is known statically. */
public abstract class FixedAttribute extends AttributeCreator {

    private final NodeName attributeName;

    protected FixedAttribute(NodeName attributeName, Expression select, int validation, SchemaType schemaType) {
        super(select, validation, schemaType);
        this.attributeName = attributeName;
    }

    public NodeName getAttributeName() {
        return attributeName;
    }

    public int getAttributeFingerprint() {
        return attributeName.getFingerprint();
    }

    /** The name is fixed, so no context is needed. */
    public NodeName evaluateNodeName(XPathContext context) {
        return attributeName;
    }

    /** The receiver options with which the attribute is written. */
    public abstract int getOptions();
}
