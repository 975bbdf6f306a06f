// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface Action {
    void doAction() throws XPathException;
}
