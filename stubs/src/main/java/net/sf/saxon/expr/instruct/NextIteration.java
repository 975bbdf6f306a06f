// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

/** The xsl:next-iteration instruction: the new values of the parameters of the enclosing xsl:iterate. */
public abstract class NextIteration extends Instruction {

    public abstract WithParam[] getParameters();

    @Override
    public String getExpressionName() {
        return "xsl:next-iteration";
    }

    @Override
    public String getStreamerName() {
        return "NextIteration";
    }
}
