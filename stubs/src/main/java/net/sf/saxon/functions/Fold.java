// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

// The running state of a function evaluated by folding over its input, item by item.
public interface Fold {

    void processItem(Item item) throws XPathException;

    // True once the result is known, whatever items follow.
    boolean isFinished();

    Sequence result() throws XPathException;
}
