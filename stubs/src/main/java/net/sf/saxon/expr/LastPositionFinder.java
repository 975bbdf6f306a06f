// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

public interface LastPositionFinder {
    int getLength() throws XPathException;
}
