// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;

/** Passes events on to a Receiver that builds a tree; atomic values become text. */
public class TreeReceiver extends ProxyReceiver {

    private boolean previousAtomic = false;

    public TreeReceiver(Receiver nextInChain) {
        super(nextInChain);
    }

    @Override
    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        previousAtomic = false;
        super.characters(chars, location, properties);
    }

    @Override
    public void append(Item item, Location location, int properties) throws XPathException {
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
}
