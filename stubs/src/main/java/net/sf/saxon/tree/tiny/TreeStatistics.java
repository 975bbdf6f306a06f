// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

/**
 * The sizing hints kept by a configuration for the kinds of tree it builds.
 */
public class TreeStatistics {

    public final Statistics TEMPORARY_TREE_STATISTICS = new Statistics(20, 4, 4, 80);
    public final Statistics RESULT_TREE_STATISTICS = new Statistics(20, 4, 4, 80);
    public final Statistics FN_PARSE_STATISTICS = new Statistics(20, 4, 4, 80);
    public final Statistics ASSERTION_TREE_STATISTICS = new Statistics(20, 4, 4, 80);
}
