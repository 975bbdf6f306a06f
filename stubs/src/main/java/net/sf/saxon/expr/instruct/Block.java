// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A sequence of instructions or expressions whose results are concatenated. */
public class Block extends Instruction {

    private final Operand[] operanda;

    public Block(Expression[] children) {
        operanda = new Operand[children.length];
        for (int i = 0; i < children.length; i++) {
            operanda[i] = new Operand(this, children[i], OperandRole.SAME_FOCUS_ACTION);
            adoptChildExpression(children[i]);
        }
    }

    /** A block of the given expressions: the expression itself if there is one, an empty sequence if none. */
    public static Expression makeBlock(List<? extends Expression> list) {
        if (list.isEmpty()) {
            return Literal.makeEmptySequence();
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            return new Block(list.toArray(new Expression[0]));
        }
    }

    public Operand[] getOperanda() {
        return operanda;
    }

    public int size() {
        return operanda.length;
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(operanda);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] c2 = new Expression[operanda.length];
        for (int i = 0; i < operanda.length; i++) {
            c2[i] = operanda[i].getChildExpression().copy(rebindings);
        }
        Block b2 = new Block(c2);
        b2.setLocation(getLocation());
        b2.setRetainedStaticContext(getRetainedStaticContext());
        return b2;
    }

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD | ITERATE_METHOD;
    }

    // The updates of a block are those of its children, in order.
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        for (Operand o : operanda) {
            o.getChildExpression().evaluatePendingUpdates(context, pul);
        }
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<SequenceIterator> parts = new ArrayList<>(operanda.length);
        for (Operand o : operanda) {
            parts.add(o.getChildExpression().iterate(context));
        }
        return concatenate(parts);
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        TailCall tc = null;
        for (Operand o : operanda) {
            if (tc != null) {
                while (tc != null) {
                    tc = tc.processLeavingTail();
                }
            }
            Expression child = o.getChildExpression();
            if (child instanceof TailCallReturner) {
                tc = ((TailCallReturner) child).processLeavingTail(output, context);
            } else {
                child.process(output, context);
            }
        }
        return tc;
    }

    @Override
    public String getExpressionName() {
        return "sequence";
    }

    @Override
    public String getStreamerName() {
        return "Block";
    }
}
