// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;

/** Builds a tree from the events it receives, then runs a transformation on it into the destination. */
public class TransformerReceiver extends ProxyReceiver {

    private final XsltController controller;
    private final Builder builder;
    private Receiver destination;

    public TransformerReceiver(XsltController controller) {
        super(new TinyBuilder(controller.makePipelineConfiguration()));
        this.controller = controller;
        this.builder = (Builder) getNextReceiver();
    }

    public void setDestination(Receiver destination) {
        this.destination = destination;
    }

    public Receiver getDestination() {
        return destination;
    }

    @Override
    public void setSystemId(String systemId) {
        super.setSystemId(systemId);
        builder.setSystemId(systemId);
    }

    @Override
    public void close() throws XPathException {
        builder.close();
        NodeInfo root = builder.getCurrentRoot();
        controller.applyTemplates(root, destination);
    }
}
