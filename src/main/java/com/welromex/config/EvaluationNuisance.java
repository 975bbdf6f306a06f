package com.welromex.config;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * A filter on the output stream that inserts an asterisk after every 10 characters
 * of each text node passed through it.
 */
public class EvaluationNuisance extends ProxyReceiver {

    public EvaluationNuisance(Receiver next) {
        super(next);
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // Sized to the input length; the extra asterisks make the buffer grow past it.
        FastStringBuffer fsb = new FastStringBuffer(chars.length());
        // Position counts from zero within this call, so an asterisk follows characters 10, 20 and
        // so on; for 25 characters the output holds 27. The count restarts on every call, so
        // adjacent text events are counted separately.
        for (int i = 0; i < chars.length(); i++) {
            fsb.cat(chars.charAt(i));
            if (i % 10 == 9) {
                fsb.cat('*');
            }
        }
        super.characters(fsb, locationId, properties);
    }

}
