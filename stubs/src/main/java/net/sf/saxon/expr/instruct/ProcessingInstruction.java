// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** An instruction that creates a processing-instruction node with a computed name. */
public abstract class ProcessingInstruction extends SimpleNodeConstructor {

    protected ProcessingInstruction(Expression select) {
        super(select);
    }

    public abstract Expression getNameExp();

    public abstract boolean isXSLT();

    @Override
    public String getExpressionName() {
        return "xsl:processing-instruction";
    }
}
