// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;
import java.util.List;

/** xsl:for-each, and the simple mapping operator: the action evaluated once for each selected item. */
public class ForEach extends Instruction implements net.sf.saxon.expr.ContextSwitchingExpression {

    private static final OperandRole ACTION = new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.TRANSMISSION);

    protected Operand selectOp;
    protected Operand actionOp;
    protected Operand separatorOp;
    protected Operand threadsOp;
    protected boolean containsTailCall;
    protected boolean isInstruction;

    public ForEach(Expression select, Expression action) {
        this(select, action, false, null);
    }

    public ForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, ACTION);
        adoptChildExpression(select);
        adoptChildExpression(action);
        if (threads != null) {
            threadsOp = new Operand(this, threads, OperandRole.SAME_FOCUS_ACTION);
            adoptChildExpression(threads);
        }
        this.containsTailCall = containsTailCall && action instanceof TailCallReturner;
    }

    public void setInstruction(boolean inst) {
        isInstruction = inst;
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public Expression getSelect() {
        return selectOp.getChildExpression();
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getThreads() {
        return threadsOp == null ? null : threadsOp.getChildExpression();
    }

    public Expression getNumberOfThreadsExpression() {
        return getThreads();
    }

    public void setSeparatorExpression(Expression separator) {
        separatorOp = new Operand(this, separator, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(separator);
    }

    public Expression getSeparatorExpression() {
        return separatorOp == null ? null : separatorOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>(4);
        list.add(selectOp);
        list.add(actionOp);
        if (separatorOp != null) {
            list.add(separatorOp);
        }
        if (threadsOp != null) {
            list.add(threadsOp);
        }
        return list;
    }

    /** The action is checked with the selected items as its context item. */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        selectOp.setChildExpression(getSelect().typeCheck(visitor, contextInfo));
        ContextItemStaticInfo cit = visitor.getConfiguration().makeContextItemStaticInfo(getSelect().getItemType(), false);
        actionOp.setChildExpression(getAction().typeCheck(visitor, cit));
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        selectOp.setChildExpression(getSelect().optimize(visitor, contextInfo));
        ContextItemStaticInfo cit = visitor.getConfiguration().makeContextItemStaticInfo(getSelect().getItemType(), false);
        actionOp.setChildExpression(getAction().optimize(visitor, cit));
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ForEach f2 = new ForEach(getSelect().copy(rebindings), getAction().copy(rebindings), containsTailCall,
                threadsOp == null ? null : getThreads().copy(rebindings));
        if (separatorOp != null) {
            f2.setSeparatorExpression(getSeparatorExpression().copy(rebindings));
        }
        f2.setInstruction(isInstruction);
        f2.setLocation(getLocation());
        f2.setRetainedStaticContext(getRetainedStaticContext());
        return f2;
    }

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD | ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The action is run for every selected item before returning, unlike Saxon, which maps
        // each item lazily as the result is read; errors therefore surface from this call.
        XPathContextMinor c2 = context.newMinorContext();
        FocusIterator iter = c2.trackFocus(getSelect().iterate(context));
        List<SequenceIterator> parts = new ArrayList<>();
        while (iter.next() != null) {
            parts.add(getAction().iterate(c2).materialize().iterate());
        }
        return concatenate(parts);
    }

    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        XPathContextMinor c2 = context.newMinorContext();
        FocusIterator iter = c2.trackFocus(getSelect().iterate(context));
        Expression action = getAction();
        boolean first = true;
        while (iter.next() != null) {
            if (separatorOp != null && !first) {
                getSeparatorExpression().process(output, context);
            }
            first = false;
            action.process(output, c2);
        }
        return null;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("forEach", this);
        getSelect().export(out);
        getAction().export(out);
        explainThreads(out);
        out.endElement();
    }

    protected void explainThreads(ExpressionPresenter out) throws XPathException {
    }

    @Override
    public String getExpressionName() {
        return "forEach";
    }

    @Override
    public String getStreamerName() {
        return "ForEach";
    }
}
