// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/** Wraps a sequence into a single document, writing a space between adjacent atomic values. */
public class SequenceNormalizerWithSpaceSeparator extends ProxyReceiver {

    private int level = 0;
    private boolean previousAtomic = false;

    public SequenceNormalizerWithSpaceSeparator(Receiver next) {
        super(next);
    }

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
        nextReceiver.startDocument(ReceiverOption.NONE);
    }

    @Override
    public void startDocument(int properties) {
        level++;
        previousAtomic = false;
    }

    @Override
    public void endDocument() {
        level--;
    }

    @Override
    public void startElement(net.sf.saxon.om.NodeName elemName, net.sf.saxon.type.SchemaType type,
                             net.sf.saxon.om.AttributeMap attributes, net.sf.saxon.om.NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        previousAtomic = false;
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
        // Attribute and namespace nodes pass on unchecked here; Saxon's class rejects them with
        // error SENR0001.
        if (item instanceof NodeInfo) {
            previousAtomic = false;
            nextReceiver.append(item, location, properties);
        } else {
            if (previousAtomic) {
                nextReceiver.characters(" ", location == null ? Loc.NONE : location, ReceiverOption.NONE);
            }
            nextReceiver.characters(item.getStringValueCS(), location == null ? Loc.NONE : location, ReceiverOption.NONE);
            previousAtomic = true;
        }
    }

    @Override
    public void close() throws XPathException {
        nextReceiver.endDocument();
        nextReceiver.close();
    }
}
