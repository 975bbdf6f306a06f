// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * Applies character maps to the text passing through; the stand-in holds no character maps, so
 * events pass through unchanged.
 */
public class CharacterMapExpander extends ProxyReceiver {

    public CharacterMapExpander(Receiver next) {
        super(next);
    }
}
