// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface Sequence {

    Item head() throws XPathException;

    SequenceIterator iterate() throws XPathException;

    default GroundedValue materialize() throws XPathException {
        return iterate().materialize();
    }
}
