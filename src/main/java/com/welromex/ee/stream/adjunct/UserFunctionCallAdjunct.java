package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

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
import net.sf.saxon.value.Cardinality;

/**
 * Streaming support for a call on a stylesheet function declared with streamability="inspection":
 * the function only inspects the streamed node passed as its first argument (its name, attributes
 * and ancestors), so it is called on each selected node as the node arrives, without reading its
 * content. If the first parameter accepts more than one item, the argument is buffered instead.
 */
public class UserFunctionCallAdjunct extends InspectionAdjunct implements FeedMaker {

    /**
     * The first argument is inspected; each other argument's usage follows its declared type.
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        Operand[] operanda = exp.getOperanda().copy();
        // The call must have at least one argument, since operanda[0] is read unconditionally. It
        // is marked as inspection whatever the first parameter's declared type.
        operanda[0].setUsage(OperandUsage.INSPECTION);
        for (int i = 1; i < operanda.length; i++) {
            // The usage of each other argument comes from the primary type declared for parameter
            // i.
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
    }

    private boolean isCalledPerItem() {
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        // True when the first parameter allows at most one item, as with element() or element()?.
        // With element()*, the argument is buffered instead.
        return !Cardinality.allowsMany(exp.getFunction().getArgumentType(0).getCardinality());
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only argument 0 can be fed item by item, and only when the function is called per item.
        return arg == 0 && isCalledPerItem() ? this : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        if (!isCalledPerItem()) {
            // Kept in step with getFeedMaker: a function taking a sequence gets the default feed.
            return getDefaultFeedMaker(0).makeItemFeed(watchManager, out, context);
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        final Component targetComponent = exp.getTargetComponent(context);
        // One array is reused for every call. Slot 0 is overwritten with each new item, while the
        // other slots keep the values computed once below.
        final Sequence[] argValues = SequenceTool.makeSequenceArray(exp.getArity());
        for (int i = 1; i < argValues.length; i++) {
            // the other arguments are evaluated once; the first is supplied per streamed item
            argValues[i] = exp.getArg(i).iterate(context).materialize();
        }
        return new ItemFeed(exp, out, context) {
            @Override
            public void append(Item item) throws XPathException {
                if (!hasFailed()) {
                    argValues[0] = item;
                    // The function runs in a new major context rather than the caller's, with the
                    // target component as its current component.
                    XPathContextMajor c2 = getContext().newCleanContext();
                    c2.setCurrentComponent(targetComponent);
                    try {
                        Sequence result = ((UserFunction) targetComponent.getActor()).call(c2, argValues);
                        processItems(result.iterate(), getNextOutputter());
                    } catch (XPathException e) {
                        // The failure is reported through the feed. Later items are then skipped
                        // by the hasFailed test.
                        dynamicError(e);
                    }
                }
            }

            /**
             * The function inspects the node itself, so it is called as soon as the node is
             * selected and its content is not needed.
             */
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                append(node);
                return null;
            }

            // Nothing to do at the end, because the call was made when the node started.
            @Override
            public void endSelectedParentNode(Location locationId) {
            }
        };
    }
}
