// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.GlobalVariable;

/** Receives the global variables that the optimizer creates when it extracts expressions. */
public interface GlobalVariableManager {

    void addGlobalVariable(GlobalVariable variable) throws XPathException;

    GlobalVariable getEquivalentVariable(Expression select);
}
