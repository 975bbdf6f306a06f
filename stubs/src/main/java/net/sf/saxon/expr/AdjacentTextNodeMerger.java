// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

// Merges adjacent text nodes in the content of a constructed node.
public class AdjacentTextNodeMerger extends UnaryExpression {

    public AdjacentTextNodeMerger(Expression p0) {
        super(p0);
    }

    public static boolean isTextNode(Item item) {
        return item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new AdjacentTextNodeMerger(getBaseExpression().copy(rebindings));
    }

    @Override
    public String getExpressionName() {
        return "mergeAdj";
    }

    @Override
    public String getStreamerName() {
        return "AdjacentTextNodeMerger";
    }
}
