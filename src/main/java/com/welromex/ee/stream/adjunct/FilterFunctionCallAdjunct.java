/*
 * Streams a call to a user function by passing each streamed node or item into the function as its
 * first argument and forwarding whatever the call returns. computeStreamability marks the first
 * operand as transmission and gives the others usages from their declared types, then applies the
 * general rules. makeItemFeed evaluates the remaining arguments once. The feed it returns then
 * reuses one argument array, replacing only slot 0 for each incoming node or item and calling the
 * function in a fresh context.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/**
 * Handle streaming of a call to a user-defined function whose first argument is transmitted
 */

public class FilterFunctionCallAdjunct extends TransmissionAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A null reasons list is replaced by a local one so the general rules always have a list
        // to add to; reasons recorded in it are then dropped.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operanda = exp.getOperanda().copy();
        // The first argument is the streamed input, so its usage is transmission whatever its
        // declared type.
        operanda[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i=1; i<operanda.length; i++) {
            // Each other argument gets the usage implied by the primary type of the target's
            // parameter at the same index.
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        final Component targetComponent = exp.getTargetComponent(context);
        final UserFunction target = exp.getTargetFunction(context);
        // Slot 0 is left empty here; the feed fills it with each streamed node or item.
        final Sequence[] argValues = SequenceTool.makeSequenceArray(target.getArity());
        for (int i=1; i<argValues.length; i++) {
            // evaluate each of the other arguments eagerly; the first is supplied per streamed item
            argValues[i] = exp.getArg(i).iterate(context).materialize();
        }
        return new ItemFeed(out, context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                argValues[0] = node;
                // Each call gets a clean context whose current component is the target, and the
                // actor of that component is the function that is invoked.
                XPathContextMajor c2 = context.newCleanContext();
                c2.setCurrentComponent(targetComponent);
                Sequence result = ((UserFunction) targetComponent.getActor()).call(c2, argValues);
                // Result items that are fleeting parent nodes go to the next feed through
                // startSelectedParentNode with the same location; all other items are appended.
                result.iterate().forEachOrFail(it -> {
                    if (it instanceof FleetingParentNode) {
                        out.startSelectedParentNode((FleetingParentNode) it, locationId);
                    } else {
                        out.append(it);
                    }
                });
                return null;

            }

            @Override
            public void append(Item item) throws XPathException {
                // An ordinary item takes the same path as a node, but its results are passed on
                // through processItems.
                argValues[0] = item;
                XPathContextMajor c2 = context.newCleanContext();
                c2.setCurrentComponent(targetComponent);
                Sequence result = ((UserFunction) targetComponent.getActor()).call(c2, argValues);
                processItems(result.iterate(), out);
            }
        };
    }
}
