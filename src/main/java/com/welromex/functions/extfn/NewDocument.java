/*
 * Builds a new document node from the items of the first argument. A builder from the controller
 * receives events through a ComplexContentOutputter, which is opened, started as a document, given
 * each item, then ended and closed before the builder's root is returned. The static base URI is
 * set on both the builder and the outputter. That call order must be kept.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;

/**
 * Implement the function f:new-document().
 * <p/>
 * This emulates the operation of xsl:document, except that the result is a parentless document node.
 */

public class NewDocument extends SystemFunction {

    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {

        Builder builder = context.getController().makeBuilder();
        builder.setBaseURI(getStaticBaseUriString());
        ComplexContentOutputter cco = new ComplexContentOutputter(builder);
        cco.setSystemId(getStaticBaseUriString());
        cco.setHostLanguage(HostLanguage.XSLT);
        cco.open();
        cco.startDocument(ReceiverOption.NONE);
        // Each item is appended in turn, and an XPathException from any item stops building and
        // propagates to the caller.
        arguments[0].iterate()
                .forEachOrFail(cco::append);
        cco.endDocument();
        cco.close();
        return builder.getCurrentRoot();

    }
}
