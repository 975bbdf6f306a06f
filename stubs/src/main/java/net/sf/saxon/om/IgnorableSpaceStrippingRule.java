// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

public class IgnorableSpaceStrippingRule implements SpaceStrippingRule {

    private static final IgnorableSpaceStrippingRule THE_INSTANCE = new IgnorableSpaceStrippingRule();

    public static IgnorableSpaceStrippingRule getInstance() {
        return THE_INSTANCE;
    }
}
