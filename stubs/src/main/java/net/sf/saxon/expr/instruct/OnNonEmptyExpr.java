// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** xsl:on-non-empty: evaluated only if the rest of its parent's content is not empty. */
public abstract class OnNonEmptyExpr extends net.sf.saxon.expr.UnaryExpression {

    protected OnNonEmptyExpr(Expression base) {
        super(base);
    }

    @Override
    public String getStreamerName() {
        return "OnNonEmpty";
    }
}
