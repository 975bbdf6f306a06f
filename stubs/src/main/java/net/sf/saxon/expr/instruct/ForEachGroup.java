// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;

/** xsl:for-each-group. */
public abstract class ForEachGroup extends Instruction implements net.sf.saxon.expr.ContextSwitchingExpression {

    public abstract Expression getSelectExpression();

    public abstract Expression getActionExpression();

    /** The grouping algorithm: 0 for group-by, other values for the adjacent and starting/ending forms. */
    public abstract int getAlgorithm();

    public abstract Expression getGroupingKey();

    public abstract StringCollator getCollation();

    public abstract boolean isComposite();

    public abstract boolean isInFork();

    /** The xsl:sort keys for the groups, or null. */
    public abstract SortKeyDefinitionList getSortKeyDefinitions();

    /** An iterator over the groups of the given population. */
    public abstract GroupIterator getGroupIterator(Expression select, XPathContext context) throws XPathException;

    @Override
    public String getStreamerName() {
        return "ForEachGroup";
    }
}
