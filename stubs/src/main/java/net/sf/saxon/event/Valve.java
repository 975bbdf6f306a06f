// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Sends events to the primary receiver, unless the first element is in the given namespace, in
 * which case the whole stream is diverted to the alternative receiver.
 */
public class Valve extends ProxyReceiver {

    private final String testNamespace;
    private final Receiver alternativeReceiver;
    private boolean started = false;
    private boolean diverted = false;
    private int pendingStartDocument = -1;

    public Valve(String testNamespace, Receiver primary, Receiver secondary) {
        super(primary);
        this.testNamespace = testNamespace;
        this.alternativeReceiver = secondary;
    }

    @Override
    public void open() {
    }

    @Override
    public void startDocument(int properties) {
        pendingStartDocument = properties;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        if (!started) {
            started = true;
            if (elemName.hasURI(testNamespace)) {
                diverted = true;
                alternativeReceiver.setPipelineConfiguration(getPipelineConfiguration());
                setUnderlyingReceiver(alternativeReceiver);
            }
            nextReceiver.open();
            if (pendingStartDocument >= 0) {
                nextReceiver.startDocument(pendingStartDocument);
            }
        }
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    public boolean wasDiverted() {
        return diverted;
    }
}
