package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * An AssertionTreeBuilder sits in the validation pipeline after the validation stack. It passes
 * every event on unchanged; while it is activated (by the validation stack, when an element with
 * assertions starts) it also copies the validated events into the tree against which the
 * assertions are tested. Comments are copied only if assertions are allowed to see them.
 */

public class AssertionTreeBuilder extends ProxyReceiver {

    private final boolean retainComments;
    /**
     * This is non-null only while active, and every copy to the tree depends on it.
     */
    private TinyBuilder builder;
    /**
     * Set when a validation error is reported while the tree is being built: every element open
     * in the tree, the root included, then holds invalid content.
     */
    private boolean invalid;

    /**
     * Create an AssertionTreeBuilder
     *
     * @param next           the next receiver in the pipeline
     * @param retainComments true if comments are to be copied to the assertion tree
     */

    public AssertionTreeBuilder(Receiver next, boolean retainComments) {
        super(next);
        this.retainComments = retainComments;
    }

    /**
     * Start copying events to a tree
     *
     * @param builder the builder of the assertion tree, whose root element has already been started
     */

    public void activate(TinyBuilder builder) {
        this.builder = builder;
        // Each activation starts as valid, so an error in one assertion tree does not mark the
        // next.
        invalid = false;
    }

    /**
     * Stop copying events
     */

    public void deactivate() {
        builder = null;
    }

    /**
     * Called when a validation error is reported: the elements that are open in the assertion tree
     * contain invalid content, so the elements that follow in the tree are copied as untyped
     */

    public void markAncestorNodesUntyped() {
        // Errors reported while inactive are ignored.
        if (builder != null) {
            // The flag stays set until the next activate. Every element started after it,
            // including later siblings of the failing element, is copied as untyped.
            invalid = true;
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // The event always goes down the pipeline first and unchanged; only the copy depends on
        // the builder and the flag.
        super.startElement(elemName, type, attributes, namespaces, location, properties);
        if (builder != null) {
            // Only the element type is replaced; attributes are copied with their annotations
            // unchanged.
            builder.startElement(elemName, invalid ? Untyped.INSTANCE : type,
                    attributes, namespaces, location, properties);
        }
    }

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        if (builder != null) {
            builder.endElement();
        }
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        super.characters(chars, location, properties);
        if (builder != null) {
            builder.characters(chars, location, properties);
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location location, int properties) throws XPathException {
        super.processingInstruction(target, data, location, properties);
        if (builder != null) {
            builder.processingInstruction(target, data, location, properties);
        }
    }

    @Override
    public void comment(CharSequence chars, Location location, int properties) throws XPathException {
        super.comment(chars, location, properties);
        // Comments always go down the pipeline; only the copy depends on retainComments.
        if (builder != null && retainComments) {
            builder.comment(chars, location, properties);
        }
    }
}
