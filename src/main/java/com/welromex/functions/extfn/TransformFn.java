/*
 * Runs a compiled stylesheet against a source node and returns the document root of the result
 * tree. The first argument holds the stylesheet wrapped as an external object, and the second
 * holds the source. An optional third argument is a sequence of parameter sources: element or
 * attribute nodes, document nodes whose child elements each give a parameter, or maps from name to
 * value. The parameters are gathered into a GlobalParameterSet that initializes a fresh
 * controller, and template output is built into a tree by a builder taken from the calling
 * controller.
 */
package com.welromex.functions.extfn;

import javax.xml.transform.TransformerException;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the saxon:transform() function.
 *
 */
public class TransformFn extends SystemFunction {

    /**
     * Evaluate the expression.
     */

    public ZeroOrOne<NodeInfo> call(XPathContext context, Sequence[] arguments) throws XPathException {
        try {
            ExternalObject<PreparedStylesheet> templatesObject = (ExternalObject<PreparedStylesheet>) arguments[0].head();
            // An empty stylesheet argument or an empty source argument returns an empty sequence
            // instead of failing.
            if (templatesObject == null) {
                return ZeroOrOne.empty();
            }
            PreparedStylesheet stylesheet = templatesObject.getObject();
            NodeInfo source = (NodeInfo)arguments[1].head();
            if (source == null) {
                return ZeroOrOne.empty();
            }
            // A new controller is made on every call, so parameter values set here apply only to
            // this call.
            XsltController transformer = stylesheet.newController();
            GlobalParameterSet params = new GlobalParameterSet();
            if (arguments.length == 3) {
                SequenceIterator iter = arguments[2].iterate();
                Item param;
                while ((param = iter.next()) != null) {
                    if (param instanceof NodeInfo) {
                        // An element or attribute becomes one parameter named after the node. A
                        // document contributes one parameter for each child element. Text,
                        // comments and other node kinds are rejected.
                        switch (((NodeInfo) param).getNodeKind()) {
                            case Type.ELEMENT:
                            case Type.ATTRIBUTE:
                                setTransformerParameter(param, params);
                                break;
                            case Type.DOCUMENT:
                                for (NodeInfo kid : ((NodeInfo) param).children(NodeKindTest.ELEMENT)) {
                                    setTransformerParameter(kid, params);
                                }
                                break;
                            default:
                                throw new XPathException("Parameters passed to saxon:transform() must be element," +
                                        " attribute, or document nodes");
                        }
                    } else if (param instanceof MapItem) {
                        for (KeyValuePair pair : ((MapItem)param).keyValuePairs()) {
                            AtomicValue key = pair.key;
                            GroundedValue val = pair.value.materialize();
                            // String keys become names in no namespace, and QName keys keep their
                            // namespace. Keys of any other atomic type are skipped without error.
                            // Values are materialized before being stored.
                            if (key instanceof StringValue) {
                                params.put(new StructuredQName("", "", ((StringValue)key).getStringValue()),
                                           val);
                            } else if (key instanceof QNameValue) {
                                params.put(((QNameValue)key).getStructuredQName(), val);
                            }
                        }
                    } else {
                        // Reached by any item that is neither a node nor a map.
                        throw new XPathException("Parameters passed to saxon:transform() must be nodes");
                    }
                }
            }
            // The builder comes from the calling controller and records result-tree statistics
            // when it is a TinyBuilder.
            Builder builder = context.getController().makeBuilder();
            if (builder instanceof TinyBuilder) {
                ((TinyBuilder) builder).setStatistics(context.getConfiguration().getTreeStatistics().RESULT_TREE_STATISTICS);
            }
            // Supplied parameter values are converted to the declared types of the stylesheet parameters
            transformer.setApplyFunctionConversionRulesToExternalVariables(true);
            // Parameters must be installed before applyTemplates runs. Templates then write into
            // the builder through the receiver.
            transformer.initializeController(params);
            transformer.applyTemplates(source, new TreeReceiver(builder));
            // The root produced by the builder is the single result item.
            return new ZeroOrOne<NodeInfo>(builder.getCurrentRoot());
        } catch (TransformerException e) {
            // Any TransformerException, including one raised while the stylesheet runs, is
            // rewrapped as an XPathException.
            throw XPathException.makeXPathException(e);
        }
    }

    /**
     * Shared by element and attribute parameters. The name comes from the node's name and the
     * value from atomizing the node. For example, an unvalidated element <p>5</p> gives parameter
     * p with the untyped atomic value 5.
     */
    private static void setTransformerParameter(Item param, GlobalParameterSet params) throws XPathException {
        NodeName name = NameOfNode.makeName((NodeInfo)param);
        AtomicSequence val = param.atomize();
        params.put(name.getStructuredQName(), val);
    }

}
