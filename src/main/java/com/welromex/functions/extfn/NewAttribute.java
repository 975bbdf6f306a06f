/*
 * Builds a parentless attribute node from a name, given as a QName or a lexical string, and a
 * value. The prefix is normalised before the name is fixed: it is dropped when there is no
 * namespace or when it is xmlns, and a namespaced name left without a prefix gets one suggested by
 * the name pool, or ns0 if none is suggested. The xml prefix and the xml namespace must appear
 * together. The node's value is the string value of the first item of the second argument, or
 * empty.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * Implement the function f:new-attribute().
 * <p/>
 * This emulates the operation of xsl:attribute, except that the result is a parentless attribute,
 * not attached to any element node or document node.
 */

public class NewAttribute extends SystemFunction {


    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.ATTRIBUTE);
        AtomicValue nameArg = (AtomicValue)arguments[0].head();
        StructuredQName name;
        if (nameArg instanceof QNameValue) {
            name = ((QNameValue) arguments[0].head()).getStructuredQName();
        } else {
            String s = nameArg.getStringValue();
            // A string name is resolved against the namespaces of the retained static context.
            name = StructuredQName.fromLexicalQName(s, false, true, getRetainedStaticContext());
        }

        String prefix = name.getPrefix();
        String local =  name.getLocalPart();
        String uri = name.getURI();
        // Only the unqualified name xmlns is rejected; a local name xmlns in some namespace
        // passes.
        if (local.equals("xmlns") && uri.isEmpty()) {
            throw new XPathException("Invalid attribute name: xmlns", "XQDY0044");
        }
        if (uri.isEmpty() && !prefix.isEmpty()) {
            prefix = "";
        }
        // Example: a name with prefix xmlns in some namespace loses that prefix here, and a new
        // one is then chosen from the name pool below.
        if (prefix.equals("xmlns")) {
            prefix = "";
        }

        // a namespaced attribute needs a prefix
        if (prefix.isEmpty() && !uri.isEmpty()) {

            prefix = context.getNamePool().suggestPrefixForURI(uri);
            if (prefix == null) {
                prefix = "ns0";
            }
        }

        // Raises XTDE0835 in either mismatched case: the xml namespace with another prefix, or the
        // xml prefix with another namespace.
        if (uri.equals(NamespaceConstant.XML) != ("xml".equals(prefix))) {
            throw new XPathException("The xml prefix and namespace can only be used together", "XTDE0835");
        }
        name = new StructuredQName(prefix, uri, local);

        orphan.setNodeName(new FingerprintedQName(name, context.getNamePool()));
        Item first = arguments[1].head();
        // Only the first item of the second argument is used, and an empty argument gives an empty
        // string value.
        String value = first == null ? "" : first.getStringValue();
        orphan.setStringValue(value);
        return orphan;
    }
}
