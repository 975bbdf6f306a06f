// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/** P/Q or P//Q as a pattern: the base pattern qualified by a pattern on the parent or an ancestor. */
public class AncestorQualifiedPattern extends Pattern {

    private final Pattern basePattern;
    private final Pattern upperPattern;
    private final int upwardsAxis;

    public AncestorQualifiedPattern(Pattern base, Pattern upper, int axis) {
        this.basePattern = base;
        this.upperPattern = upper;
        this.upwardsAxis = axis;
    }

    public Pattern getBasePattern() {
        return basePattern;
    }

    public Pattern getUpperPattern() {
        return upperPattern;
    }

    @Override
    public boolean matches(Item item, XPathContext context) throws XPathException {
        return check(item, null, context);
    }

    @Override
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        return check(node, anchor, context);
    }

    private boolean check(Item item, NodeInfo anchor, XPathContext context) throws XPathException {
        if (!(item instanceof NodeInfo) || !basePattern.matches(item, context)) {
            return false;
        }
        NodeInfo p = ((NodeInfo) item).getParent();
        if (upwardsAxis == AxisInfo.PARENT) {
            return p != null && upperMatches(p, anchor, context);
        }
        while (p != null) {
            if (upperMatches(p, anchor, context)) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private boolean upperMatches(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        return anchor == null ? upperPattern.matches(node, context) : upperPattern.matchesBeneathAnchor(node, anchor, context);
    }

    @Override
    public ItemType getItemType() {
        return basePattern.getItemType();
    }

    @Override
    public String toString() {
        return upperPattern + (upwardsAxis == AxisInfo.PARENT ? "/" : "//") + basePattern;
    }
}
