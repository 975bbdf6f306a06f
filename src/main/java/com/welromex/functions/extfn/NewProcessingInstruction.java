/*
 * Creates a parentless processing-instruction node. The target from the first argument must be an
 * NCName and must not be any case variant of "xml". The content is the first item of the second
 * argument, or empty when that argument is empty, with every "?>" split apart so that it cannot
 * close the instruction early.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

/**
 * <p>This class implements the saxon:new-processing-instruction extension function</p>
 */

public class NewProcessingInstruction extends SystemFunction {


    /**
     * Call the processing-instruction() function to return a new ProcessingInstruction node.
     *
     */

    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments)
      throws XPathException {

        Orphan orphan = new Orphan(context.getConfiguration());
        orphan.setNodeKind(Type.PROCESSING_INSTRUCTION);
        String name = arguments[0].head().getStringValue();
        if (!NameChecker.isValidNCName(name)) {
            throw new XPathException("Name of processing instruction must be a valid NCName: " + name, "XTDE0890");
        }
        // equalsIgnoreCase rejects "xml", "XML" and "Xml" alike, while a longer target such as
        // "xml-stylesheet" still passes.
        if (name.equalsIgnoreCase("xml")) {
            throw new XPathException("Name of processing instruction must must not match [Xx][Mm][Ll]: " + name,
                                     "XTDE0890");
        }
        // The second argument's first item is cast to StringValue; an empty sequence gives null
        // here and so empty content.
        StringValue first = (StringValue)arguments[1].head();
        String value = (first==null ? "" : first.getStringValue());
        // The pattern is a regex, so the question mark is escaped; for example "a?>b" becomes "a?
        // >b".
        value = value.replaceAll("\\?>", "? >");
        orphan.setNodeName(new FingerprintedQName("", "", name));
        orphan.setStringValue(value);
        return orphan;
    }
}
