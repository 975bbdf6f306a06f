// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.trans.XPathException;

/** Helpers for turning path expressions into patterns. */
public class PatternMaker {

    private PatternMaker() {
    }

    /**
     * Get the axis that leads back up from the node selected by a step of a path to the node the
     * step started from: parent for child, attribute and namespace steps, ancestor for descendant steps.
     */
    public static int getAxisForPathStep(Expression step) throws XPathException {
        if (step instanceof AxisExpression) {
            switch (((AxisExpression) step).getAxis()) {
                case AxisInfo.CHILD:
                case AxisInfo.ATTRIBUTE:
                case AxisInfo.NAMESPACE:
                    return AxisInfo.PARENT;
                case AxisInfo.DESCENDANT:
                    return AxisInfo.ANCESTOR;
                default:
                    throw new XPathException("Only downwards axes are allowed in a pattern", "XTSE0340");
            }
        } else if (step instanceof FilterExpression) {
            return getAxisForPathStep(((FilterExpression) step).getBase());
        }
        throw new XPathException("The path in a pattern must contain simple steps", "XTSE0340");
    }
}
