// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.SequenceIterator;

public interface LookaheadIterator extends SequenceIterator {
    boolean hasNext();
}
