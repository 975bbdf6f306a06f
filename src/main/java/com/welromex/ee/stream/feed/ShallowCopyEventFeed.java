package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingElementNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A feed that makes a shallow copy of the streamed node that is the context item, for the
 * built-in shallow-copy template rule: when it is opened, the start of the copy is written and
 * templates in the mode are applied to the attributes of the node; the results for the children
 * (passed to this feed as they are processed) follow, and when it is closed the copy is ended.
 */
public class ShallowCopyEventFeed extends ItemFeed {

    private final Mode mode;
    private FleetingParentNode node;

    public ShallowCopyEventFeed(Mode mode, ItemFeed result, XPathContext context) {
        super(result, context);
        this.mode = mode;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // The result feed is opened before the start of the copy is written to it.
        super.open(terminator);
        // The context item must be a FleetingParentNode, otherwise the cast fails. Any node that
        // is not a document is treated as an element.
        node = (FleetingParentNode) getContext().getContextItem();
        Outputter out = getNextOutputter();
        if (node.getNodeKind() == Type.DOCUMENT) {
            out.startDocument(ReceiverOption.NONE);
        } else {
            // A node without a namespace map is given an empty one.
            NamespaceMap namespaces = node.getAllNamespaces() == null ? NamespaceMap.emptyMap() : node.getAllNamespaces();
            // The copy starts with no attributes. Its attributes come only from applying templates
            // to the attribute axis below.
            out.startElement(((FleetingElementNode) node).getNodeName(), node.getSchemaType(),
                             EmptyAttributeMap.getInstance(), namespaces, Loc.NONE, ReceiverOption.NONE);
            XPathContextMajor c2 = getContext().newContext();
            c2.trackFocus(node.iterateAxis(AxisInfo.ATTRIBUTE));
            TailCall tc = mode.applyTemplates(null, null, null, out, c2, Loc.NONE);
            // Tail calls are run to completion, so all attribute results are written before any
            // child content arrives.
            while (tc != null) {
                tc = tc.processLeavingTail();
            }
        }
    }

    @Override
    public void close() throws XPathException {
        // The node is set in open, so close must not be called before open. The copy is ended
        // before the result feed is closed.
        if (node.getNodeKind() == Type.DOCUMENT) {
            getNextOutputter().endDocument();
        } else {
            getNextOutputter().endElement();
        }
        super.close();
    }
}
