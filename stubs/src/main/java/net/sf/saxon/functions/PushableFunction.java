// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.event.Outputter;

// A function that can write its result directly to an Outputter.
public interface PushableFunction {

    void process(Outputter destination, XPathContext context, Sequence[] arguments) throws XPathException;
}
