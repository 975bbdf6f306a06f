// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.hof;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.Function;

// A literal whose value is a function item (e.g. a named function reference resolved statically).
public class FunctionLiteral extends Literal {

    public FunctionLiteral(Function value) {
        super(value);
    }

    @Override
    public Function getValue() {
        return (Function) super.getValue();
    }
}
