package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * A Watch that selects the nodes matching a pattern, evaluated relative to the node at which the
 * watch is anchored.
 */
public abstract class PatternWatch implements Watch {

    /**
     * The selection must be set before matchesNode or matchesNodesOfKind is called.
     */
    private Pattern selection;
    private FleetingParentNode anchorNode;
    private PipelineConfiguration pipe;
    private NamespaceResolver namespaceResolver;

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public Pattern getSelection() {
        return selection;
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    @Override
    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    @Override
    public void setAnchorNode(FleetingParentNode anchor) {
        // The anchor may be replaced between uses; setting null makes the pattern match anywhere.
        this.anchorNode = anchor;
    }

    /**
     * A node matches if it matches the selection pattern beneath the anchor node; with no anchor
     * node, if it matches the pattern
     */
    @Override
    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        if (anchorNode == null) {
            // With no anchor, the pattern is matched against the node alone.
            return selection.matches(node, context);
        }
        // With an anchor, only nodes beneath the anchor can match.
        return selection.matchesBeneathAnchor(node, anchorNode, context);
    }

    @Override
    public boolean matchesNodesOfKind(UType kind) {
        // The kind test uses overlap, so a true result does not mean every node of that kind
        // matches; matchesNode still decides.
        return selection.getUType().overlaps(kind);
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
    }

    /**
     * A selected node that is not a document or element node: ignored, unless a subclass handles it
     */
    @Override
    public void processItem(Item item) throws XPathException {
    }
}
