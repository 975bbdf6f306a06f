// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;

/** The action of an accumulator rule: the expression for the new value, and its stack frame. */
public class AccumulatorRule {

    private final Expression newValueExpression;
    private final SlotManager stackFrameMap;
    private final boolean postDescent;
    private boolean capturing = false;

    public AccumulatorRule(Expression newValueExpression, SlotManager stackFrameMap, boolean postDescent) {
        this.newValueExpression = newValueExpression;
        this.stackFrameMap = stackFrameMap;
        this.postDescent = postDescent;
    }

    public Expression getNewValueExpression() {
        return newValueExpression;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public boolean isPostDescent() {
        return postDescent;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
