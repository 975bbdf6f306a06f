// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

// fn:generate-id#1
public class GenerateId_1 extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = (NodeInfo) arguments[0].head();
        if (node == null) {
            return StringValue.EMPTY_STRING;
        }
        FastStringBuffer buffer = new FastStringBuffer(16);
        node.generateId(buffer);
        return new StringValue(buffer.toString());
    }

    @Override
    public String getCompilerName() {
        return "GenerateIdCompiler";
    }
}
