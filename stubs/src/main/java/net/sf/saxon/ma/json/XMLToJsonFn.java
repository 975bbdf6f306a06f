// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.json;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * fn:xml-to-json($node, $options?): the only option read is "indent".
 */
public class XMLToJsonFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo node = (NodeInfo) arguments[0].head();
        if (node == null) {
            return EmptySequence.getInstance();
        }
        boolean indent = false;
        if (arguments.length > 1) {
            MapItem options = (MapItem) arguments[1].head();
            GroundedValue v = options.get(new StringValue("indent"));
            indent = v != null && ((BooleanValue) v.head()).getBooleanValue();
        }
        StringBuilder result = new StringBuilder();
        JsonReceiver receiver = new JsonReceiver(context.getController().makePipelineConfiguration(), result::append);
        receiver.setIndenting(indent);
        receiver.open();
        node.copy(receiver, CopyOptions.ALL_NAMESPACES, Loc.NONE);
        receiver.close();
        return new StringValue(result);
    }
}
