// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

// Something a variable reference can be bound to: a local or global variable, or a parameter.
public interface Binding {

    StructuredQName getVariableQName();

    Sequence evaluateVariable(XPathContext context) throws XPathException;
}
