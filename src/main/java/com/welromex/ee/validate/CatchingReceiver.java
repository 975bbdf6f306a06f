/*
 * Wraps a downstream Receiver so that an XPathException thrown by any of the ten event methods
 * overridden here is reported instead of reaching the caller. Each method checks the shared failed
 * flag and, if it is clear, forwards the event to ProxyReceiver's implementation. If that call
 * throws, the method sets the flag and passes an XmlProcessingException wrapping the error to the
 * listener. The flag is never cleared, so an instance is single-use: after one event fails, every
 * later overridden event is dropped, close included. Exceptions other than XPathException are not
 * caught and propagate as usual.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.SchemaType;

/**
 * A ProxyReceiver that passes events on to the next Receiver, catching any
 * XPathException thrown. The first such error is reported to the supplied
 * ErrorReporter, after which all further events are ignored.
 */

public class CatchingReceiver extends ProxyReceiver {

    /**
     * Receives at most one report per instance, because a report is only made while failed is
     * still false.
     */
    private ErrorReporter listener;
    /**
     * Latches to true on the first caught XPathException, and no method here resets it.
     */
    private boolean failed = false;

    /**
     * Creates a new catching receiver
     *
     * @param next Receiver to receive output events
     * @param listener Handles validation errors
     */

    public CatchingReceiver(Receiver next, ErrorReporter listener) {
        // ProxyReceiver holds the next receiver, and that receiver is where every super call below
        // forwards its event.
        super(next);
        this.listener = listener;
    }

    public void open() {
        if (!failed) {
            try {
                super.open();
            } catch (XPathException err) {
                // The flag is set before reporting, so later events are still suppressed even if
                // the listener itself throws an unchecked exception.
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void close() {
        if (!failed) {
            try {
                // After an earlier failure this call is skipped as well, so in that case close is
                // never passed on to the next receiver.
                super.close();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void startDocument(int props) {
        if (!failed) {
            try {
                super.startDocument(props);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void endDocument() {
        if (!failed) {
            try {
                super.endDocument();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void startElement(NodeName elemName,
                             SchemaType type,
                             AttributeMap attributes,
                             NamespaceMap namespaces,
                             Location location,
                             int properties) {
        if (!failed) {
            try {
                // The element name, type, attributes, namespaces and location are handed on
                // unchanged, with nothing filtered or rewritten.
                super.startElement(elemName, type, attributes, namespaces, location, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void endElement() {
        if (!failed) {
            try {
                super.endElement();
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void characters(CharSequence chars, Location locationId, int properties) {
        if (!failed) {
            try {
                super.characters(chars, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void processingInstruction(String name, CharSequence data, Location locationId, int properties) {
        if (!failed) {
            try {
                super.processingInstruction(name, data, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    public void comment(CharSequence content, Location locationId, int properties) {
        if (!failed) {
            try {
                super.comment(content, locationId, properties);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

    /**
     * Whole items are forwarded with the same latch-and-report handling as the individual events
     * above.
     */
    @Override
    public void append(Item item, Location locationId, int copyNamespaces) {
        if (!failed) {
            try {
                super.append(item, locationId, copyNamespaces);
            } catch (XPathException err) {
                failed = true;
                listener.report(new XmlProcessingException(err));
            }
        }
    }

}
