// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** xsl:sequence content with xsl:on-empty / xsl:on-non-empty children. */
public abstract class ConditionalBlock extends Instruction {

    public abstract int size();

    public abstract Expression getChildExpression(int n);

    @Override
    public String getStreamerName() {
        return "ConditionalBlock";
    }
}
