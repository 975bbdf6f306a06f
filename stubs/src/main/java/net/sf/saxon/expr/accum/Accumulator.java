// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.value.SequenceType;

/** An xsl:accumulator: an initial value and the rules that change it before and after each node. */
public class Accumulator extends Actor {

    private StructuredQName accumulatorName;
    private SequenceType type;
    private SimpleMode preDescentRules;
    private SimpleMode postDescentRules;
    private Expression initialValueExpression;
    private SlotManager slotManagerForInitialValueExpression;
    private boolean universallyApplicable;
    private boolean tracing;

    public Accumulator() {
    }

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public void setAccumulatorName(StructuredQName name) {
        this.accumulatorName = name;
    }

    public SequenceType getType() {
        return type;
    }

    public void setType(SequenceType type) {
        this.type = type;
    }

    public SimpleMode getPreDescentRules() {
        return preDescentRules;
    }

    public void setPreDescentRules(SimpleMode rules) {
        this.preDescentRules = rules;
    }

    /** The post-descent rules; an accumulator declared with none has an empty rule set. */
    public SimpleMode getPostDescentRules() {
        if (postDescentRules == null) {
            postDescentRules = new SimpleMode(accumulatorName);
        }
        return postDescentRules;
    }

    public Expression getInitialValueExpression() {
        return initialValueExpression;
    }

    public void setInitialValueExpression(Expression exp) {
        this.initialValueExpression = exp;
    }

    public SlotManager getSlotManagerForInitialValueExpression() {
        return slotManagerForInitialValueExpression;
    }

    public void setSlotManagerForInitialValueExpression(SlotManager map) {
        this.slotManagerForInitialValueExpression = map;
    }

    public void setUniversallyApplicable(boolean universal) {
        this.universallyApplicable = universal;
    }

    public boolean isTracing() {
        return tracing;
    }

}
