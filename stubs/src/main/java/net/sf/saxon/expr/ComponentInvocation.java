// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.trans.SymbolicName;

// A reference from one component to another (a function call, template call, variable reference...).
public interface ComponentInvocation {

    SymbolicName getSymbolicName();
}
