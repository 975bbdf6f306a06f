// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.serialize;

import java.util.Properties;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;

/**
 * Filter for text output that would decode binary content; the stand-in does not decode, so
 * events pass through unchanged.
 */
public class BinaryTextDecoder extends ProxyReceiver {


    public BinaryTextDecoder(Receiver next, Properties outputProperties) {
        super(next);
    }
}
