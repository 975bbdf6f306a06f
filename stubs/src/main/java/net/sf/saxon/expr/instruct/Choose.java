// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** xsl:choose, and any if-then-else: the action of the first condition that is true. */
public class Choose extends Instruction implements ConditionalInstruction {

    public static final OperandRole CHOICE_ACTION = new OperandRole(0, OperandUsage.TRANSMISSION);
    private static final OperandRole CONDITION = new OperandRole(0, OperandUsage.INSPECTION);

    private final Operand[] conditionOps;
    private final Operand[] actionOps;

    public Choose(Expression[] conditions, Expression[] actions) {
        conditionOps = new Operand[conditions.length];
        actionOps = new Operand[actions.length];
        for (int i = 0; i < conditions.length; i++) {
            conditionOps[i] = new Operand(this, conditions[i], CONDITION);
            adoptChildExpression(conditions[i]);
        }
        for (int i = 0; i < actions.length; i++) {
            actionOps[i] = new Operand(this, actions[i], CHOICE_ACTION);
            adoptChildExpression(actions[i]);
        }
    }

    public int size() {
        return conditionOps.length;
    }

    public int getNumberOfConditions() {
        return conditionOps.length;
    }

    public Expression getCondition(int i) {
        return conditionOps[i].getChildExpression();
    }

    public Expression getAction(int i) {
        return actionOps[i].getChildExpression();
    }

    public Iterable<Operand> conditions() {
        return Arrays.asList(conditionOps);
    }

    public Iterable<Operand> actions() {
        return Arrays.asList(actionOps);
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>(conditionOps.length * 2);
        for (int i = 0; i < conditionOps.length; i++) {
            list.add(conditionOps[i]);
            list.add(actionOps[i]);
        }
        return list;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        Expression[] c2 = new Expression[conditionOps.length];
        Expression[] a2 = new Expression[actionOps.length];
        for (int i = 0; i < c2.length; i++) {
            c2[i] = getCondition(i).copy(rebindings);
            a2[i] = getAction(i).copy(rebindings);
        }
        Choose ch = new Choose(c2, a2);
        ch.setLocation(getLocation());
        ch.setRetainedStaticContext(getRetainedStaticContext());
        return ch;
    }

    private Expression choose(XPathContext context) throws XPathException {
        for (int i = 0; i < conditionOps.length; i++) {
            if (getCondition(i).effectiveBooleanValue(context)) {
                return getAction(i);
            }
        }
        return null;
    }

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD | ITERATE_METHOD | EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        Expression action = choose(context);
        return action == null ? null : action.evaluateItem(context);
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression action = choose(context);
        return action == null ? EmptyIterator.emptyIterator() : action.iterate(context);
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        Expression action = choose(context);
        if (action instanceof TailCallReturner) {
            return ((TailCallReturner) action).processLeavingTail(output, context);
        } else if (action != null) {
            action.process(output, context);
        }
        return null;
    }

    @Override
    public String getExpressionName() {
        return "choose";
    }

    @Override
    public String getStreamerName() {
        return "Choose";
    }
}
