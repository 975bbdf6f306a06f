// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.expr.LastPositionFinder;

public interface FocusIterator extends SequenceIterator, LastPositionFinder {

    Item current();

    int position();
}
