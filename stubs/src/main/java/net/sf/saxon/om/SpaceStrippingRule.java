// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Stripper;

public interface SpaceStrippingRule {

    default Receiver makeStripper(Receiver next) {
        return new Stripper(this, next);
    }
}
