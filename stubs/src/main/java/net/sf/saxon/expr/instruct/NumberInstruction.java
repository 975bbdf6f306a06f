// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

/** xsl:number: computes the place-marker number of a node. */
public abstract class NumberInstruction extends net.sf.saxon.expr.Expression {

    /** The level attribute: single, multiple or any, as an int. */
    public abstract int getLevel();

    public abstract Expression getSelect();

    public abstract Pattern getCount();

    public abstract Pattern getFrom();
}
