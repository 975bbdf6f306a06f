// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** xsl:iterate. */
public abstract class IterateInstr extends Instruction implements net.sf.saxon.expr.ContextSwitchingExpression {

    public abstract Expression getSelectExpression();

    public abstract Expression getActionExpression();

    /** The xsl:param initializations. */
    public abstract Expression getInitiallyExp();

    /** The xsl:on-completion action. */
    public abstract Expression getOnCompletion();

    /** True if the instruction can be compiled to bytecode. */
    public abstract boolean isCompilable();

    @Override
    public String getStreamerName() {
        return "Iterate";
    }
}
