// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;

/** One sort key (xsl:sort): held in the tree as a pseudo-expression. */
public abstract class SortKeyDefinition extends Expression {

    /** The operand holding the expression that computes the sort key. */
    public abstract Operand getSortKeyOperand();
}
