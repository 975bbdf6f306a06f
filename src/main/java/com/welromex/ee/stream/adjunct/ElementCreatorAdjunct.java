package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

/**
 * Streaming support for an element constructor with streamed content: the start tag (with its
 * namespaces) is written before the content arrives, and the end tag after it. An element whose
 * name is computed is evaluated in the ordinary way, with its content buffered.
 */
public class ElementCreatorAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Only an element with a fixed name is streamed. A computed name goes to the default feed
        // maker.
        return getExpression() instanceof FixedElement ? super.getFeedMaker(arg) : getDefaultFeedMaker(arg);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        return new ComplexNodeEventFeed(getExpression(), out, context) {
            @Override
            protected void processLeft(XPathContext context) throws XPathException {
                FixedElement instr = (FixedElement) getExpression();
                NodeName name = instr.getElementName();
                // Unless types are preserved, events go through an element validator whose
                // top-level element is this name. next is replaced so that endElement also reaches
                // it.
                if (!instr.isPreservingTypes()) {
                    ParseOptions options = new ParseOptions(instr.getValidationOptions());
                    options.setTopLevelElement(name.getStructuredQName());
                    Receiver val = context.getConfiguration().getElementValidator(next, options, instr.getLocation());
                    next = new ComplexContentOutputter(val);
                }
                // Properties flag 128 is set when namespaces are not inherited by the children.
                next.startElement(name, Untyped.getInstance(), instr.getLocation(),
                                  instr.isBequeathNamespacesToChildren() ? 0 : 128);
                // Namespace declarations are written right after the start tag, before any
                // streamed attribute or child arrives.
                for (NamespaceBinding ns : instr.getActiveNamespaces()) {
                    next.namespace(ns.getPrefix(), ns.getURI(), ReceiverOption.NONE);
                }
            }

            @Override
            protected void processRight(XPathContext context) throws XPathException {
                // Closes the element started in processLeft, once all its content has passed.
                next.endElement();
            }
        };
    }
}
