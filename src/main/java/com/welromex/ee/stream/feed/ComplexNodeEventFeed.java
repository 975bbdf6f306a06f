/*
 * Writes the items and events of a streamed instruction to an Outputter, which starts out as the
 * parent feed, and wraps them in content that subclasses build: open runs processLeft once and
 * close runs processRight once. append turns each grounded item into events. Attribute nodes
 * become attribute events and other nodes are copied. Atomic values become text, with one space
 * between adjacent ones, and arrays are flattened. The Receiver methods pass each event on to next
 * unless the feed has failed, and route errors to dynamicError instead of throwing them. Every
 * event except an atomic value from append clears previousAtomic, so a separator space is written
 * only between atomic values that are directly adjacent.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * Abstract feed for instructions that construct output content, with constructed content
 * written before and after the items passed to it, and all events forwarded to the parent feed.
 */


public abstract class ComplexNodeEventFeed extends ItemFeed {

    /**
     * Set to true by the first open and back to false by a successful close; append,
     * endSelectedParentNode and close do nothing while it is false.
     */
    private boolean open = false;
    /**
     * True when the last output was an atomic value written by append; it decides whether the next
     * atomic value gets a separator space first.
     */
    private boolean previousAtomic = false;
    /**
     * Target of every forwarded event; protected so that subclasses can redirect it.
     */
    protected Outputter next;

    public ComplexNodeEventFeed(Expression exp, ItemFeed parentExpressionFeed, XPathContext context) {
        super(exp, parentExpressionFeed, context);
        next = parentExpressionFeed;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Repeated open calls are ignored, so processLeft runs at most once for each open/close
        // cycle.
        if (!open) {
            super.open(terminator);
            try {
                processLeft(getContext());
            } catch (XPathException e) {
                // A failure in processLeft is reported rather than thrown, and open is still set
                // to true afterwards.
                dynamicError(e);
            }
            open = true;
        }
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode nodeInfo, Location locationId) throws XPathException {
        // Streamed parent nodes cannot be forwarded as events here; content reaches this feed as
        // grounded items through append.
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(Item item) throws XPathException {

        // This check comes before the open and failure checks, so a streamed node is rejected even
        // when the item would otherwise be dropped.
        if (item instanceof FleetingParentNode) {
            throw new XPathException("Internal streaming error: streamed node cannot be used directly to construct output node",
                    "SXST0067", getExpression().getLocation());
        }

        // Items that arrive before open, after close or after a failure are dropped silently.
        if (open && !hasFailed()) {
            try {
                Outputter out = next;
                if (item instanceof NodeInfo) {
                    NodeInfo node = (NodeInfo) item;
                    int kind = node.getNodeKind();
                    if (kind == Type.ATTRIBUTE) {
                        // An attribute node becomes a single attribute event with its name, simple
                        // type annotation and string value, so next must be at a point where
                        // attributes are still allowed.
                        out.attribute(
                                NameOfNode.makeName(node),
                                (SimpleType) node.getSchemaType(),
                                node.getStringValueCS(), getExpression().getLocation(), ReceiverOption.NONE);
                    } else {
                        // Any other node is copied whole, keeping all in-scope namespaces and its
                        // type annotations.
                        node.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, getExpression().getLocation());
                    }
                    previousAtomic = false;
                } else if (item instanceof AtomicValue) {
                    // adjacent atomic values are separated by a single space
                    if (previousAtomic) {
                        // Example: appending 1 and then 2 writes "1", " ", "2"; if a node is
                        // appended between them, the flag is cleared and no space is written.
                        out.characters(" ", Loc.NONE, 1048576);
                    }
                    out.characters(item.getStringValueCS(), getExpression().getLocation(), ReceiverOption.NONE);
                    previousAtomic = true;
                } else if (item instanceof ArrayItem) {
                    // Each item of each array member is appended in turn, recursing into nested
                    // arrays, so [1, (2, 3)] writes "1 2 3" with the usual spacing.
                    for (GroundedValue member : ((ArrayItem) item).members()) {
                        for (Item it : member.asIterable()) {
                            append(it);
                        }
                    }
                } else {
                    // Items that are not nodes, atomic values or arrays, such as function items,
                    // cannot become tree content.
                    throw new XPathException("Cannot write a function item to the content of an XDM tree", "XTDE0450");
                }
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (open && !hasFailed()) {
            try {
                // End events go to getResult(), not to next.
                getResult().endSelectedParentNode(locationId);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
    }

    @Override
    public void close() throws XPathException {
        if (open && !hasFailed()) {
            try {
                // processRight runs only while the feed is open and has not failed; if it fails,
                // the method returns before super.close() and open stays true.
                processRight(getContext());
            } catch (XPathException e) {
                dynamicError(e);
                return;
            }
            super.close();
            open = false;
        }
    }

    /**
     * No-op hook that subclasses may override.
     */
    protected void setComplexContentOutputter(ComplexContentOutputter out) {}


    /**
     * Process any constructed content before the content of the streamed node
     */

    protected abstract void processLeft(XPathContext context)
            throws XPathException;

    /**
     * Process any constructed content after the content of the streamed node
     */

    protected abstract void processRight(XPathContext context)
            throws XPathException;


    // Receiver interface.

    /**
     * Start of the document.
     */

    public void startDocument(int properties) throws XPathException {
        // Each event method below follows one pattern: forward to next unless the feed has failed,
        // and report any exception through dynamicError.
        if (!hasFailed()) {
            try {
                next.startDocument(properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // The flag is cleared even when the feed has failed and the event was not forwarded.
        previousAtomic = false;
    }

    /**
     * End of the document.
     */


    public void endDocument() throws XPathException {
        if (!hasFailed()) {
            try {
                next.endDocument();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * Notify the start of an element
     */


    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.startElement(elemName, typeCode, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // An element boundary between two atomic values stops a space from being inserted between
        // them.
        previousAtomic = false;
    }

    /**
     * Notify the start of an element, with its attributes and namespaces
     */


    public void startElement(
            NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.startElement(elemName, type, attributes, namespaces, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * Notify a namespace.
     */


    public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.namespace(prefix, namespaceUri, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * Notify an attribute.
     */

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.attribute(attName, typeCode, value, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * Notify the start of the content of an element.
     */

    public void startContent() throws XPathException {
        if (!hasFailed()) {
            try {
                next.startContent();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * End event.
     */

    public void endElement() throws XPathException {
        if (!hasFailed()) {
            try {
                next.endElement();
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }


    /**
     * Characters
     */

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.characters(chars, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // Text from other sources also counts as non-atomic output, so an atomic value that
        // follows it is written without a leading space.
        previousAtomic = false;
    }

    /**
     * Processing Instruction
     */


    public void processingInstruction(String target, CharSequence data, Location location, int properties)
            throws XPathException {
        if (!hasFailed()) {
            try {
                next.processingInstruction(target, data, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        previousAtomic = false;
    }

    /**
     * Comment
     */

    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        if (!hasFailed()) {
            try {
                next.comment(chars, location, properties);
            } catch (XPathException e) {
                dynamicError(e);
            }
        }
        // Comments clear the flag as well, like every other forwarded event.
        previousAtomic = false;
    }

}
