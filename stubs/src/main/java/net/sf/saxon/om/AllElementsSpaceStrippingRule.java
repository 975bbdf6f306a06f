// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class AllElementsSpaceStrippingRule implements SpaceStrippingRule {

    private static final AllElementsSpaceStrippingRule THE_INSTANCE = new AllElementsSpaceStrippingRule();

    public static AllElementsSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }
}
