/*
 * Runs a compiled XQuery expression held in the first argument and returns its result as a lazy
 * sequence. The context item is the second argument's first item when that argument is present,
 * and otherwise the caller's context item. A third argument of element, attribute or document
 * nodes supplies the external parameters, each named after a node and valued by that node's
 * atomized content.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ExternalObject;

public class QueryFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        ExternalObject queryExpression = (ExternalObject) arguments[0].head();
        // An empty first argument gives an empty result instead of running a query.
        if (queryExpression == null) {
            return EmptySequence.getInstance();
        }
        XQueryExpression exp = (XQueryExpression) queryExpression.getObject();

        DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());
        // With two or three arguments, an empty second argument leaves the query without a context
        // item, and the caller's context item is used only when fewer than two arguments are
        // passed.
        if (arguments.length >= 2) {
            Item source = arguments[1].head();
            if (source != null) {
                dqc.setContextItem(source);
            }
        } else {
            Item contextItem = context.getContextItem();
            if (contextItem != null) {
                dqc.setContextItem(context.getContextItem());
            }
        }
        // Parameters are read only when exactly three arguments are passed.
        if (arguments.length == 3) {
            SequenceIterator iter = arguments[2].iterate();
            Item param;
            while ((param = iter.next()) != null) {
                if (param instanceof NodeInfo) {
                    switch (((NodeInfo) param).getNodeKind()) {
                        // An attribute limit="10" sets a parameter named limit, whose value is the
                        // attribute's atomized value.
                        case Type.ATTRIBUTE: {
                            AtomicSequence val = ((NodeInfo) param).atomize();
                            dqc.setParameter(NameOfNode.makeName((NodeInfo) param).getStructuredQName(), val);
                            break;
                        }
                        case Type.ELEMENT:
                            // An element such as <limit>10</limit> sets parameter limit in the
                            // same way, from the atomized value of the whole element.
                            AtomicSequence val = ((NodeInfo) param).atomize();
                            dqc.setParameter(NameOfNode.makeName((NodeInfo) param).getStructuredQName(), val);
                            break;
                        case Type.DOCUMENT:
                            // each child element of a document node supplies one parameter
                            for (NodeInfo kid : ((NodeInfo) param).children(NodeKindTest.ELEMENT)) {
                                // Elements nested inside a child are not separate parameters; they
                                // only contribute to that child's atomized value.
                                AtomicSequence kidVal = kid.atomize();
                                dqc.setParameter(NameOfNode.makeName(kid).getStructuredQName(), kidVal);
                            }
                            break;
                        // Any other node kind, such as text or a comment, ends the whole call with
                        // an error, as does a non-node item below.
                        default:
                            throw new XPathException("Parameters passed to saxon:query() must be element, attribute, or " +
                                    "document nodes");
                    }
                } else {
                    throw new XPathException("Parameters passed to saxon:query() must be nodes");
                }
            }
        }

        // The query is evaluated as items are pulled from the returned sequence, so evaluation
        // errors can surface while the result is being read.
        return SequenceTool.toLazySequence(exp.iterator(dqc));
    }

}
