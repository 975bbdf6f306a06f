package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming support for xsl:document (and document{}) with streamed content: the document node is
 * started before the content arrives and ended after it.
 */
public class DocumentInstrAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ComplexNodeEventFeed(getExpression(), out, context) {
            @Override
            protected void processLeft(XPathContext context) throws XPathException {
                DocumentInstr instr = (DocumentInstr) getExpression();
                // Unless types are preserved, events go through a document validator. next is
                // replaced, so later events, including endDocument, pass through it.
                if (!instr.isPreservingTypes()) {
                    ParseOptions options = new ParseOptions(instr.getValidationOptions());
                    // Whitespace in the constructed content is not stripped while it is validated.
                    options.setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
                    Receiver val = context.getConfiguration().getDocumentValidator(
                            next, instr.getStaticBaseURIString(), options, instr.getLocation());
                    next = new ComplexContentOutputter(val);
                }
                // The document node starts before any streamed content arrives, and processRight
                // ends it afterwards.
                next.startDocument(ReceiverOption.NONE);
            }

            @Override
            protected void processRight(XPathContext context) throws XPathException {
                next.endDocument();
            }
        };
    }
}
