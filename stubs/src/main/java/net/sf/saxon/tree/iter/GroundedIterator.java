// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public interface GroundedIterator extends SequenceIterator {
    GroundedValue materialize() throws XPathException;
}
