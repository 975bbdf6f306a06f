// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import java.util.Arrays;
import java.util.Iterator;

/** The sort keys of a sort, in order of significance. */
public class SortKeyDefinitionList implements Iterable<SortKeyDefinition> {

    private final SortKeyDefinition[] sortKeyDefinitions;

    public SortKeyDefinitionList(SortKeyDefinition[] sortKeyDefinitions) {
        this.sortKeyDefinitions = sortKeyDefinitions;
    }

    public int size() {
        return sortKeyDefinitions.length;
    }

    @Override
    public Iterator<SortKeyDefinition> iterator() {
        return Arrays.asList(sortKeyDefinitions).iterator();
    }
}
