package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A streaming adjunct for the ForExpression, that is,
 * the expression "for $x in expr return expr".
 * This comes into play only when optimizing for streaming.
 */
public class ForExpressionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
    * Compute the streamability category for a given node
    */
   public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
       ForExpression exp = (ForExpression)getExpression();
       // A grounded binding sequence falls under the general rules; any streamed binding makes the
       // expression free-ranging.
       Posture p = Streamability.getStreamability(exp.getSequence(), contextInfo, reasons).getPosture();
       if (p == Posture.GROUNDED) {
           // If the binding sequence is grounded, the general rules apply.
           return super.computeStreamability(contextInfo, reasons);
       } else {
           if (reasons != null) {
               // For a compiler-generated variable, the sequence expression is reported instead of
               // the variable's name.
               String desc = exp.getVariableQName().getURI().equals("http://saxon.sf.net/generated-variable") ?
                   exp.getSequence().toShortString() : "bound to the variable $" + exp.getVariableName();
               reasons.add("The expression " + desc + " is capable of delivering streamed nodes (line " +
                            getExpression().getLocation().getLineNumber() + ')');
           }
           return PostureAndSweep.ROAMING_AND_FREE_RANGING;
       }
   }

    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ForExpressionFeed(getExpression(), out, context);
    }

    /**
     * Feed that binds each incoming item to the range variable
     * and evaluates the return expression for it
     */

    public static class ForExpressionFeed extends ItemFeed {

        public ForExpressionFeed(Expression expr, ItemFeed out, XPathContext context) {
            super(expr, out, context);
        }

        public void append(Item item) throws XPathException {
            // Each item is bound to the variable's slot in the shared context before the return
            // expression runs, so results for each item are produced in arrival order.
            getContext().setLocalVariable(((ForExpression)getExpression()).getLocalSlotNumber(), item);
            SequenceIterator iter = ((ForExpression)getExpression()).getAction().iterate(getContext());
            processItems(iter, getNextOutputter());
        }
    }
}
