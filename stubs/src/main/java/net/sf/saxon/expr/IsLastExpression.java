// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

/** A test whether the context position is the last position (condition true) or is not (condition false). */
public abstract class IsLastExpression extends Expression {

    /**
     * Abstract here; Saxon's class is concrete.
     */
    public abstract boolean getCondition();

    @Override
    public String getExpressionName() {
        return "isLast";
    }

    @Override
    public String getStreamerName() {
        return "IsLastExpr";
    }
}
