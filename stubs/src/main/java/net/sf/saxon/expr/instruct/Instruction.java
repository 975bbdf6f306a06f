// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.SequenceCollector;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

import java.util.ArrayList;
import java.util.List;

/** An expression that is naturally evaluated by writing its result to an outputter. */
public abstract class Instruction extends Expression implements TailCallReturner {

    @Override
    public int getImplementationMethod() {
        return PROCESS_METHOD;
    }

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        TailCall tc = processLeavingTail(output, context);
        while (tc != null) {
            tc = tc.processLeavingTail();
        }
    }

    @Override
    public abstract TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException;

    /** Where the class only writes to an outputter, its result is collected from that output. */
    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        if ((getImplementationMethod() & (EVALUATE_METHOD | ITERATE_METHOD)) != 0) {
            return super.iterate(context);
        }
        SequenceCollector out = context.getController().allocateSequenceOutputter();
        process(new ComplexContentOutputter(out), context);
        return out.iterate();
    }

    /** Evaluates the actual parameters of a call. */
    public static ParameterSet assembleParams(XPathContext context, WithParam[] actualParams) throws XPathException {
        if (actualParams == null || actualParams.length == 0) {
            return null;
        }
        ParameterSet params = new ParameterSet(actualParams.length);
        for (WithParam p : actualParams) {
            params.put(p.getVariableQName(), p.getSelectValue(context), p.isTypeChecked());
        }
        return params;
    }

    /** Evaluates the tunnel parameters of a call, added to those the caller received. */
    public static ParameterSet assembleTunnelParams(XPathContext context, WithParam[] actualParams) throws XPathException {
        ParameterSet existing = context.getTunnelParameters();
        if (actualParams == null || actualParams.length == 0) {
            return existing;
        }
        ParameterSet params = existing == null
                ? new ParameterSet(actualParams.length)
                : new ParameterSet(existing, actualParams.length);
        for (WithParam p : actualParams) {
            params.put(p.getVariableQName(), p.getSelectValue(context), false);
        }
        return params;
    }

    /** Collects the items of a sequence of iterators into one iterator. */
    static SequenceIterator concatenate(List<SequenceIterator> parts) throws XPathException {
        List<Item> items = new ArrayList<>();
        for (SequenceIterator it : parts) {
            Item item;
            while ((item = it.next()) != null) {
                items.add(item);
            }
        }
        return new ListIterator<>(items);
    }
}
