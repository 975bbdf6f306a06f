// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** An instruction that creates a namespace node with a computed prefix. */
public abstract class NamespaceConstructor extends SimpleNodeConstructor {

    protected NamespaceConstructor(Expression select) {
        super(select);
    }

    public abstract Expression getNameExp();

    public abstract boolean isXSLT();

    @Override
    public String getExpressionName() {
        return "xsl:namespace";
    }
}
