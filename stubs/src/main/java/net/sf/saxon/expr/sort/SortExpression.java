// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;

/** A sort of a sequence by sort keys (xsl:sort, order by). */
public abstract class SortExpression extends Expression {

    private final SortKeyDefinitionList sortKeyDefinitions;

    protected SortExpression(SortKeyDefinitionList sortKeys) {
        this.sortKeyDefinitions = sortKeys;
    }

    public SortKeyDefinitionList getSortKeyDefinitionList() {
        return sortKeyDefinitions;
    }

    @Override
    public String getStreamerName() {
        return "SortExpression";
    }
}
