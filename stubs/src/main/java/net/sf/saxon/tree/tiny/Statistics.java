// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.tiny;

/**
 * Expected sizes of a tree (average numbers of nodes, attributes, namespaces and characters),
 * used as a sizing hint when a tree is built.
 */
public class Statistics {

    private final double averageNodes;
    private final double averageAttributes;
    private final double averageNamespaces;
    private final double averageCharacters;

    /**
     * The averages are only stored here; Saxon's class also updates them from the trees it builds.
     */
    public Statistics(double nodes, double attributes, double namespaces, double characters) {
        this.averageNodes = nodes;
        this.averageAttributes = attributes;
        this.averageNamespaces = namespaces;
        this.averageCharacters = characters;
    }
}
