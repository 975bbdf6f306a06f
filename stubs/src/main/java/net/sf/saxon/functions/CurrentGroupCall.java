// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;

// A call on current-group() (XSLT).
public class CurrentGroupCall extends Expression {
}
