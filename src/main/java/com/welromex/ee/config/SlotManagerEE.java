/*
 * Writes a readable dump of a dynamic context to a logger: the focus (a node path or depicted
 * item, plus its position), any non-empty local and tunnel parameter sets, and each non-null
 * stack-frame variable. showStackFrame drives the dump and hands each parameter set to
 * showParameterSet. Exceptions raised while dumping are caught inside showStackFrame, so tracing
 * never propagates a failure to the caller.
 */
package com.welromex.ee.config;

import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * This class extends SlotManager, adding the ability to display the contents of a stack frame
 * (focus, parameters and local variables) for tracing and debugging purposes.
 */

public class SlotManagerEE extends SlotManager {

    /**
     * Display the contents of a stack frame, for tracing/debugging purposes
     * @param context the XPath dynamic context
     * @param logger the Logger to which the tracing is to go
     */

    public void showStackFrame(XPathContext context, Logger logger) {
        try {
            // A null context produces no output at all.
            if (context != null) {
                if (context.getContextItem() == null) {
                    logger.info("     Focus: absent");
                } else {
                    logger.info("     Focus");
                    String item;
                    if (context.getContextItem() instanceof NodeInfo) {
                        // Nodes are shown by their path in the tree; any other item is depicted
                        // through Err.depict.
                        item = Navigator.getPath((NodeInfo) context.getContextItem());
                    } else {
                        item = Err.depict(context.getContextItem()).toString();
                    }
                    logger.info("        Context item: " + item);
                    // Position is read from the current iterator whenever a context item is
                    // present.
                    logger.info("        Context position: " + context.getCurrentIterator().position());
                }
                ParameterSet locals = context.getLocalParameters();
                if (locals != null && locals.size() > 0) {
                    logger.info("     Local parameters");
                    showParameterSet(context.getLocalParameters(), logger);
                }
                ParameterSet tunnels = context.getTunnelParameters();
                if (tunnels != null && tunnels.size() > 0) {
                    logger.info("     Tunnel parameters");
                    showParameterSet(context.getTunnelParameters(), logger);
                }
                StackFrame stack = context.getStackFrame();
                SlotManager map = stack.getStackFrameMap();
                Sequence[] values = stack.getStackFrameValues();
                // Slot i of the values array pairs with entry i of the variable map. For example,
                // with three slots of which only slot 1 holds a value, one line is written for
                // that variable. If every slot is null, a single placeholder line is written
                // instead.
                if (map.getNumberOfVariables() > 0) {
                    logger.info("     Local variables");
                    boolean foundOne = false;
                    for (int i = 0; i < map.getNumberOfVariables(); i++) {
                        if (values[i] != null) {
                            logger.info("        $" + ((StructuredQName) map.getVariableMap().get(i)).getDisplayName()
                                    + " = " + Err.depictSequence(values[i]));
                            foundOne = true;
                        }
                    }
                    if (!foundOne) {
                        logger.info("        (All variables are null)");
                    }
                }
            }


        } catch (Exception e) {
            // Failures while tracing are swallowed; with assertions enabled this raises an
            // AssertionError instead.
            assert false;
        }

    }

    private void showParameterSet(ParameterSet params, Logger logger) {
        ParameterSet ps;
        try {
            // The values are materialized on a copy of the set. If that throws XPathException, the
            // original set is printed as it stands.
            ps = new ParameterSet(params, 0);
            ps.materializeValues();
         } catch (XPathException err) {
            ps = params;
        }
        for (int i=0; i<ps.size(); i++) {
            logger.info("        $" + ps.getParameterNames()[i].getDisplayName() +
                    " = " + Err.depictSequence(ps.getValue(i)));
        }
    }

}
