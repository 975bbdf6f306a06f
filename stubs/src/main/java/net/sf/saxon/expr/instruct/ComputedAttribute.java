// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/** An instruction that creates an attribute node whose name is computed at run time. */
public abstract class ComputedAttribute extends AttributeCreator {

    protected ComputedAttribute(Expression select, int validation, SchemaType schemaType) {
        super(select, validation, schemaType);
    }

    /** Evaluate the name expressions and resolve the name against the in-scope namespaces. */
    public abstract NodeName evaluateNodeName(XPathContext context) throws XPathException;

    public abstract int getOptions();

    @Override
    public String getExpressionName() {
        return "xsl:attribute";
    }
}
