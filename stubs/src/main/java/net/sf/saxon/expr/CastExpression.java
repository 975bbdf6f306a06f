// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;

/** A cast of its atomized operand to an atomic type ("E cast as T"). */
public abstract class CastExpression extends UnaryExpression {

    protected CastExpression(Expression source) {
        super(source);
    }

    public abstract AtomicType getTargetType();

    /** True if an empty operand gives an empty result ("cast as T?"), false if it is an error. */
    public abstract boolean allowsEmpty();

    /** The converter chosen from the static type of the operand, or null if it is chosen at run time. */
    public abstract Converter getConverter();

    @Override
    public String getExpressionName() {
        return "cast";
    }
}
