// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.EmptySequence;

public class EmptyIterator implements AxisIterator, LookaheadIterator, GroundedIterator {

    private static final EmptyIterator THE_INSTANCE = new EmptyIterator();

    public static EmptyIterator getInstance() {
        return THE_INSTANCE;
    }

    public static EmptyIterator emptyIterator() {
        return THE_INSTANCE;
    }

    public static AxisIterator ofNodes() {
        return THE_INSTANCE;
    }

    protected EmptyIterator() {
    }

    @Override
    public NodeInfo next() {
        return null;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public GroundedValue materialize() {
        return EmptySequence.getInstance();
    }
}
