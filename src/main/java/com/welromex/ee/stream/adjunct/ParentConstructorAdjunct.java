package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FeedMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ParentNodeConstructor;
import net.sf.saxon.trans.XPathException;

/**
 * Base class for the adjuncts of instructions that construct a document or element node around
 * their content. When the content consumes the stream, a subclass that is a FeedMaker writes the
 * start of the node, lets the streamed content through, and writes the end of the node; otherwise
 * the content is buffered and the instruction evaluated in the ordinary way.
 */
public class ParentConstructorAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        Expression exp = getExpression();
        // Only content whose sweep is consuming is streamed through the subclass feed. Any other
        // content, or an expression that is not a ParentNodeConstructor, uses the default feed
        // maker and is buffered.
        if (exp instanceof ParentNodeConstructor &&
                Streamability.getSweep(((ParentNodeConstructor) exp).getContentExpression()) == Sweep.CONSUMING) {
            return super.getFeedMaker(arg);
        }
        return getDefaultFeedMaker(arg);
    }
}
