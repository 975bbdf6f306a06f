// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;

/** node(): matches any node. */
public final class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest THE_INSTANCE = new AnyNodeTest();

    private AnyNodeTest() {
    }

    public static AnyNodeTest getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public boolean test(NodeInfo node) {
        return true;
    }

    @Override
    public String toString() {
        return "node()";
    }
}
