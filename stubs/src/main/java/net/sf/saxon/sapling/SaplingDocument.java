// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sapling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;

// Immutable: withChild returns a new document.
public class SaplingDocument extends SaplingNode {

    private final List<SaplingNode> children;

    public SaplingDocument() {
        this(Collections.emptyList());
    }

    private SaplingDocument(List<SaplingNode> children) {
        this.children = children;
    }

    public SaplingDocument withChild(SaplingNode... nodes) {
        List<SaplingNode> kids = new ArrayList<>(children);
        Collections.addAll(kids, nodes);
        return new SaplingDocument(kids);
    }

    public void send(Processor processor, Destination destination) throws SaxonApiException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
