// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

// fn:trace: returns its first argument, reporting each item.
public class Trace extends SystemFunction {

    // Reports the item to the controller's trace listener.
    public void notifyListener(String label, Item val, XPathContext context) {
        TraceListener listener = context.getController().getTraceListener();
        if (listener != null) {
            listener.fnTrace(label, val, context);
        }
    }

    // Writes the label and the item to the logger.
    public static void traceItem(Item val, String label, Logger out) {
        if (val == null) {
            out.info(label);
        } else {
            out.info(label + ": " + val.getStringValue());
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String label = arguments.length > 1 ? arguments[1].head().getStringValue() : "*";
        Sequence value = arguments[0].materialize();
        Logger out = context.getController().getTraceFunctionDestination();
        if (out != null) {
            SequenceIterator iter = value.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                if (context.getController().isTracing()) {
                    notifyListener(label, item, context);
                } else {
                    traceItem(item, label, out);
                }
            }
        }
        return value;
    }

    @Override
    public String getStreamerName() {
        return "Trace";
    }
}
