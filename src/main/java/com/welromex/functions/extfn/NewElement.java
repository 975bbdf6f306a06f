/*
 * Builds a standalone element node in a fresh tree and returns it. An outputter wraps the
 * controller's builder, and the element is started with the requested name. Every item of the
 * second argument is appended as content, and the builder's root is returned once the outputter is
 * closed. A QName value is used as the name directly, while a string is parsed as a lexical QName
 * against the retained static context.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * <p>This class implements the saxon:new-element extension function.</p>
 */

public class NewElement extends SystemFunction
{

    /**
     * Call the function to return a new Element node.
     *
     */
    @Override
    public NodeInfo call( XPathContext context, Sequence[] arguments )
      throws XPathException {

        // A new builder is made on every call, so each result lives in its own tree, and that
        // tree's base URI is the static base URI.
        final Builder builder = context.getController().makeBuilder();
        builder.setBaseURI(getStaticBaseUriString());

        ComplexContentOutputter cco = new ComplexContentOutputter(builder);
        cco.setSystemId(getStaticBaseUriString());
        cco.setHostLanguage(HostLanguage.XSLT);

        // The outputter is used in the order open, startElement, append, endElement, close, and
        // getCurrentRoot is read only after close.
        cco.open();

        final QNameValue name;
        AtomicValue nameArg = (AtomicValue) arguments[0].head();
        if (nameArg instanceof QNameValue) {
            name = (QNameValue) arguments[0].head();
        } else {
            String s = nameArg.getStringValue();
            // A string such as "p:item" is parsed as a lexical QName, and its prefix is resolved
            // through the retained static context; bad syntax or an unknown prefix raises an
            // XPathException.
            StructuredQName q = StructuredQName.fromLexicalQName(s, true, true, getRetainedStaticContext());
            name = new QNameValue(q, BuiltInAtomicType.QNAME);
        }
        cco.startElement(new FingerprintedQName(name.getStructuredQName(), context.getNamePool()), Untyped.getInstance(), Loc.NONE, ReceiverOption.NONE);

        // Each item of the second argument is appended in order, and forEachOrFail passes out the
        // first XPathException that append throws.
        arguments[1].iterate().forEachOrFail(cco::append);

        cco.endElement();
        cco.close();
        return builder.getCurrentRoot();
    }
}
