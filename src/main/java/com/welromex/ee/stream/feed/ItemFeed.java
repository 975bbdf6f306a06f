package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An ItemFeed is one stage in the push pipeline that evaluates a streamed expression. It is
 * opened, then receives the items of the value of an operand of its expression (streamed nodes
 * arrive either as items, through {@link #append}, or as selected parent nodes, through
 * {@link #startSelectedParentNode}, followed by the events of their content); when it is closed
 * it has delivered the value of its expression to the next stage, its result feed.
 *
 * <p>Unless a subclass overrides them, items, selected nodes and events are passed unchanged to
 * the next stage, and opening and closing is passed on too. A dynamic error is reported to the
 * feed by {@link #dynamicError}, which marks the feed as failed and passes the error on to the
 * result feed; at the end of the chain it is thrown.</p>
 */
public abstract class ItemFeed extends Outputter {

    /**
     * This may stay null when the feed is created without an expression.
     */
    private Expression expression;
    private final ItemFeed result;
    /**
     * In a chain of feeds this is the same object as result. At the end of the chain result is
     * null and this is the plain outputter. Items and events go to next, while opening, closing,
     * selected nodes and errors go to result.
     */
    private final Outputter next;
    private final XPathContext context;
    private Terminator terminator;
    private boolean failed = false;

    /**
     * Create a feed for an expression
     *
     * @param exp     the expression evaluated by this feed
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public ItemFeed(Expression exp, ItemFeed result, XPathContext context) {
        // The constructor call must come first, so the expression is set after the common
        // initialisation.
        this(result, context);
        this.expression = exp;
    }

    /**
     * Create a feed with no expression (or one set later with {@link #setExpression})
     *
     * @param result  the feed that receives the results
     * @param context the dynamic context
     */
    public ItemFeed(ItemFeed result, XPathContext context) {
        this.result = result;
        this.next = result;
        this.context = context;
        // The whole chain shares the result feed's pipeline configuration. If there is none, one
        // is made from the controller; with no controller it stays null.
        if (result != null) {
            setPipelineConfiguration(result.getPipelineConfiguration());
        }
        if (getPipelineConfiguration() == null && context != null && context.getController() != null) {
            setPipelineConfiguration(context.getController().makePipelineConfiguration());
        }
    }

    /**
     * Create a feed at the end of a chain: its results go to an Outputter that is not a feed
     *
     * @param next     the outputter that receives the results
     * @param context  the dynamic context
     * @param terminal always true: distinguishes this constructor from the one taking a result
     *                 feed
     */
    public ItemFeed(Outputter next, XPathContext context, boolean terminal) {
        this.result = null;
        this.next = next;
        this.context = context;
        // next must not be null here, because it is dereferenced at once.
        setPipelineConfiguration(next.getPipelineConfiguration());
        if (getPipelineConfiguration() == null && context != null && context.getController() != null) {
            setPipelineConfiguration(context.getController().makePipelineConfiguration());
        }
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public XPathContext getContext() {
        return context;
    }

    /**
     * Get the next feed in the chain
     *
     * @return the feed receiving the results of this one, or null at the end of the chain
     */
    public ItemFeed getResult() {
        return result;
    }

    /**
     * Get the destination of the results of this feed
     *
     * @return the result feed, or at the end of the chain the outputter given to the constructor
     */
    public Outputter getNextOutputter() {
        return next;
    }

    public Terminator getTerminator() {
        return terminator;
    }

    /**
     * Start of the sequence of items: the default opens the result feed
     *
     * @param terminator used to stop the reading of the input when no more is needed
     * @throws XPathException if an error occurs
     */
    public void open(Terminator terminator) throws XPathException {
        // The same terminator is recorded at every stage and passed downstream.
        this.terminator = terminator;
        // At the end of the chain the terminal outputter is not opened here.
        if (result != null) {
            result.open(terminator);
        }
    }

    /**
     * Supply an item: the default passes it to the next stage
     */
    @Override
    public void append(Item item) throws XPathException {
        next.append(item);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        // The location and properties are dropped, so a subclass only needs to override
        // append(Item).
        append(item);
    }

    /**
     * A streamed document or element node has been selected: the default passes it to the result
     * feed
     *
     * @param node       the node
     * @param locationId its location
     * @return the Receiver to which the events of the content of the node are to be sent, or null
     * @throws XPathException if an error occurs
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A null return means the content events of the node are not wanted.
        return result == null ? null : result.startSelectedParentNode(node, locationId);
    }

    /**
     * End of a node announced by {@link #startSelectedParentNode}
     *
     * @param locationId the location
     * @throws XPathException if an error occurs
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (result != null) {
            result.endSelectedParentNode(locationId);
        }
    }

    /**
     * End of the sequence of items: the default closes the result feed
     */
    @Override
    public void close() throws XPathException {
        // The terminal outputter is never closed by this method.
        if (result != null) {
            result.close();
        }
    }

    /**
     * Report a dynamic error. The feed is marked as failed and the error is passed to the result
     * feed, which may handle it (as try/catch does); at the end of the chain it is thrown.
     *
     * @param error the error
     * @throws XPathException the error, if no feed in the chain handles it
     */
    public void dynamicError(XPathException error) throws XPathException {
        // The flag is set before the error is passed on, so this feed counts as failed even when a
        // later feed handles the error.
        failed = true;
        if (result != null) {
            result.dynamicError(error);
        } else {
            // The error is thrown only at the end of the chain, where no result feed exists.
            throw error;
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    /**
     * This marks the feed as failed without reporting or throwing anything.
     */
    public void setHasFailed() {
        failed = true;
    }

    /**
     * Send all the items delivered by an iterator to a destination. An error in the evaluation is
     * reported through {@link #dynamicError}.
     *
     * @param iter the items
     * @param out  the destination
     * @throws XPathException if the error is not handled
     */
    protected void processItems(SequenceIterator iter, Outputter out) throws XPathException {
        try {
            Item item;
            // A null from the iterator ends the sequence. An empty iterator sends nothing.
            while ((item = iter.next()) != null) {
                out.append(item);
            }
        } catch (XPathException e) {
            // Items already appended stay appended, and no more items are read after an error.
            dynamicError(e);
        }
    }

    // The events of a node are passed to the next stage

    @Override
    public void startDocument(int properties) throws XPathException {
        // Events go to next rather than result, so at the end of the chain they still reach the
        // terminal outputter.
        next.startDocument(properties);
    }

    @Override
    public void endDocument() throws XPathException {
        next.endDocument();
    }

    @Override
    public void setUnparsedEntity(String name, String systemID, String publicID) throws XPathException {
        next.setUnparsedEntity(name, systemID, publicID);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        next.startElement(elemName, typeCode, location, properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        next.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void namespace(String prefix, String namespaceUri, int properties) throws XPathException {
        next.namespace(prefix, namespaceUri, properties);
    }

    @Override
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) throws XPathException {
        next.attribute(attName, typeCode, value, location, properties);
    }

    @Override
    public void startContent() throws XPathException {
        next.startContent();
    }

    @Override
    public void endElement() throws XPathException {
        next.endElement();
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        next.characters(chars, location, properties);
    }

    @Override
    public void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException {
        next.processingInstruction(name, data, location, properties);
    }

    @Override
    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        next.comment(content, location, properties);
    }
}
