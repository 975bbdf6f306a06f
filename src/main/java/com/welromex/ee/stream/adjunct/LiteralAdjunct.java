package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.ErrorType;

/**
 * An expression adjunct for the Literal expression (constants)
 */
public class LiteralAdjunct extends StreamingAdjunct implements FeedMaker {


    /**
     * Create a streaming adjunct to support a literal expression.
     */

    public LiteralAdjunct() {}

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Create a streaming Pattern to select events matching this expression. For an empty sequence
     * this is a pattern that matches nothing.
     * @return a Pattern appropriate for this expression, or null if no such pattern exists
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        Literal exp = (Literal) getExpression();
        // An empty sequence matches no node, so the pattern is built on ErrorType, whose node test
        // matches nothing.
        if (Literal.isEmptySequence(exp)) {
            return new NodeTestPattern(ErrorType.getInstance());
        } else {
            return super.toStreamingPattern(config);
        }
    }

    @Override
    public ItemFeed makeItemFeed(final WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new LiteralItemFeed(getExpression(), out, context);
    }

    /**
     * An ItemFeed class specialised to handle constant expressions.
     * <p/>
     * When opened, it passes the items of the literal's value downstream; items it receives are ignored.
     */
    public class LiteralItemFeed extends ItemFeed {

        /**
         * Create an ItemFeed that delivers the value of a literal expression.
         */

        LiteralItemFeed(Expression exp, ItemFeed out, XPathContext context) {
            super(exp, out, context);
        }

        @Override
        public void open(Terminator t) throws XPathException {
            super.open(t);
            Outputter out = getNextOutputter();
            // An empty literal writes nothing; a single item is appended directly, and any other
            // value is iterated item by item.
            if (!Literal.isEmptySequence(getExpression())) {
                GroundedValue value = ((Literal) getExpression()).getValue();
                if (value instanceof Item) {
                    out.append((Item)value);
                } else {
                    UnfailingIterator iter = value.iterate();
                    processItems(iter, out);
                }
            }
        }

        /**
         * The literal's value does not depend on the stream, so incoming items are ignored.
         */
        @Override
        public void append(Item item) throws XPathException {
            // no-op
        }
    }


}
