package com.welromex.ee.optim;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * This class implements a for-each instruction which differs from the regular for-each
 * instruction in that it is allowed to run multithreaded.
 */

public class MultithreadedForEach extends ForEach {

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        // containsTailCall is ignored; false is always passed to the superclass.
        super(select, action, false, threads);
    }

    /**
     * Ask whether this expression is evaluated using multiple threads; always true.
     */

    public boolean isMultiThreaded(Configuration config) {
        return true;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression exp2 = super.optimize(visitor, contextInfo);
        if (exp2 != this) {
            return exp2;
        }
        Expression p = getParentExpression();
        while (p != null) {
            // Variables that the action reads from enclosing let expressions are marked for eager
            // evaluation, since lazy evaluation would otherwise run concurrently on worker
            // threads.
            if (p instanceof LetExpression && ExpressionTool.dependsOnVariable(getAction(), new Binding[]{((LetExpression)p)})) {
                // Variables used by the action are evaluated eagerly before
                // multithreaded evaluation starts
                ((LetExpression)p).setNeedsEagerEvaluation(true);
            }
            p = p.getParentExpression();
            // The loop climbs up through all the ancestor expressions
        }
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        MultithreadedForEach result = new MultithreadedForEach(
                getSelect().copy(rebindings), getAction().copy(rebindings), containsTailCall, getThreads());
        result.setInstruction(isInstruction());
        return result;
    }

    public int getImplementationMethod() {
        return PROCESS_METHOD;
    }

    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        XPathContextMajor c2 = context.newContext();
        // The focus tracker is requested with the multithreaded flag so that the shared iterator
        // can be read from worker threads.
        FocusIterator fit = (FocusIterator) c2.getController().getFocusTrackerFactory(true).apply(getSelect().iterate(context));
        c2.setCurrentIterator(fit);
        int maxThreads = evaluateThreads(context);
        // With no threads attribute, or a value of 1 or less, evaluation runs sequentially in the
        // superclass.
        if (maxThreads <= 1) {
            return super.processLeavingTail(output, context);
        } else {
            MultithreadedContextMappingIterator mapper = new MultithreadedContextMappingIterator(getAction(), c2, maxThreads);
            // The mapper returns results in input order, so the output is appended in the same
            // order as sequential for-each.
            mapper.forEachOrFail(output::append);
            mapper.close();
            return null;
        }
    }

    private int evaluateThreads(XPathContext context) throws XPathException {
        // One thread is the default when no threads attribute is given.
        if (threadsOp == null) {
            return 1;
        } else {
            CharSequence threadsValue = getThreads().evaluateAsString(context);
            int threads = 0;
            try {
                // The string value is parsed as a plain Java int; a value with surrounding spaces
                // or a fraction is rejected.
                threads = Integer.parseInt(threadsValue.toString());
            } catch (NumberFormatException e) {
                XPathException err = new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")");
                err.setLocation(getLocation());
                err.setXPathContext(context);
                throw err;
            }
            return threads;
        }
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        int threads = evaluateThreads(context);
        final XPathContextMinor minorContext = context.newMinorContext();
        minorContext.trackFocus(getSelect().iterate(context));

        return new MultithreadedContextMappingIterator(getAction(), minorContext, threads);
    }

    /**
     * Get a name identifying the kind of expression, in terms meaningful to a user.
     *
     * @return a name identifying the kind of instruction, in terms meaningful to a user.
     */

    public String getExpressionName() {
        return "multithreadedForEach";
    }

    /**
     * Callback to output any additional attributes from the explain() method
     *
     * @param out the ExpressionPresenter used to generate explain() output
     */

    @Override
    protected void explainThreads(ExpressionPresenter out) throws XPathException {
        out.setChildRole("threads");
        getThreads().export(out);
    }

}
