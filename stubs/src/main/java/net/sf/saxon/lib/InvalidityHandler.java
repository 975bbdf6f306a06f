// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface InvalidityHandler {

    void startReporting(String systemId) throws XPathException;

    void reportInvalidity(Invalidity failure) throws XPathException;

    Sequence endReporting() throws XPathException;
}
