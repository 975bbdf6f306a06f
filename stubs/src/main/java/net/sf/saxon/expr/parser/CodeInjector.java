// Stand-in for the engine's interface of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.query.XQueryExpression;

/** Adds code (for example, tracing) to a compiled query once it is built. */
public interface CodeInjector {
    void process(XQueryExpression expression);
}
