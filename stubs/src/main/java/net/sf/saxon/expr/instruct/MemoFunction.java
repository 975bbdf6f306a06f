// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

/** A function declared as a memo function. The stand-in keeps no cache: each call is evaluated. */
public class MemoFunction extends UserFunction {

    public MemoFunction() {
    }

    @Override
    public boolean isMemoFunction() {
        return true;
    }
}
