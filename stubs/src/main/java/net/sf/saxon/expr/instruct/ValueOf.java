// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

/** xsl:value-of: creates a text node. */
public abstract class ValueOf extends SimpleNodeConstructor {

    private final boolean noNodeIfEmpty;

    protected ValueOf(Expression select, boolean noNodeIfEmpty) {
        super(select);
        this.noNodeIfEmpty = noNodeIfEmpty;
    }

    public boolean isNoNodeIfEmpty() {
        return noNodeIfEmpty;
    }

    /** The receiver options with which the text is written (for example, disable-output-escaping). */
    public abstract int getOptions();
}
