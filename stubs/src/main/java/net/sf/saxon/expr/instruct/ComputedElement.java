// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/** An instruction that creates an element node whose name is computed at run time. */
public abstract class ComputedElement extends ElementCreator {

    protected ComputedElement(Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
    }

    /** Evaluate the name expressions and resolve the name against the in-scope namespaces. */
    public abstract NodeName getElementName(XPathContext context, NodeInfo copiedNode) throws XPathException;

    @Override
    public String getExpressionName() {
        return "xsl:element";
    }
}
