// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

// The path operator "E1/E2": E2 is evaluated with each item of E1 as the context item.
// (Sorting into document order is done by a separate expression wrapped around this one.)
public class SlashExpression extends BinaryExpression implements ContextSwitchingExpression {

    public SlashExpression(Expression start, Expression step) {
        super(start, Token.SLASH, step);
    }

    @Override
    protected OperandRole getOperandRole(int arg) {
        return arg == 0 ? OperandRole.FOCUS_CONTROLLING_SELECT
                        : new OperandRole(OperandRole.USES_NEW_FOCUS, OperandUsage.TRANSMISSION);
    }

    public Expression getStart() {
        return getLhsExpression();
    }

    public Expression getStep() {
        return getRhsExpression();
    }

    public void setStep(Expression step) {
        setRhsExpression(step);
    }

    @Override
    public Expression getSelectExpression() {
        return getStart();
    }

    @Override
    public Expression getActionExpression() {
        return getStep();
    }

    public Expression getFirstStep() {
        Expression start = getStart();
        return start instanceof SlashExpression ? ((SlashExpression) start).getFirstStep() : start;
    }

    // The path without its first step.
    public Expression getRemainingSteps() {
        Expression start = getStart();
        if (start instanceof SlashExpression) {
            SlashExpression rest = new SlashExpression(((SlashExpression) start).getRemainingSteps(), getStep());
            ExpressionTool.copyLocationInfo(start, rest);
            return rest;
        }
        return getStep();
    }

    public Expression getLastStep() {
        Expression step = getStep();
        return step instanceof SlashExpression ? ((SlashExpression) step).getLastStep() : step;
    }

    // The path without its last step.
    public Expression getLeadingSteps() {
        Expression step = getStep();
        if (step instanceof SlashExpression) {
            SlashExpression lead = new SlashExpression(getStart(), ((SlashExpression) step).getLeadingSteps());
            ExpressionTool.copyLocationInfo(this, lead);
            return lead;
        }
        return getStart();
    }

    // True if the step depends on nothing but the focus that the start sets.
    public boolean isContextFree() {
        return (getStep().getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS) == 0;
    }

    // The path as one starting at the root, or null if it is not known to start there.
    public SlashExpression tryToMakeAbsolute() {
        return getFirstStep() instanceof RootExpression ? this : null;
    }

    // A path of downward axis steps, starting at ".", becomes a pattern that tests the node against
    // the last step and the path above it on the way up, with "." as the anchor; any other path
    // becomes a pattern that matches the nodes the path selects.
    public Pattern toPattern(Configuration config) throws XPathException {
        Expression start = getStart();
        Pattern upper;
        if (start instanceof ContextItemExpression) {
            upper = AnchorPattern.getInstance();
        } else if (start instanceof SlashExpression) {
            upper = ((SlashExpression) start).toPattern(config);
        } else {
            return new NodeSetPattern(this);
        }
        if (!(getStep() instanceof AxisExpression)) {
            return new NodeSetPattern(this);
        }
        int axis;
        try {
            axis = PatternMaker.getAxisForPathStep(getStep());
        } catch (XPathException e) {
            return new NodeSetPattern(this);
        }
        return new AncestorQualifiedPattern(new NodeTestPattern(((AxisExpression) getStep()).getNodeTest()), upper, axis);
    }

    @Override
    public ItemType getItemType() {
        return getStep().getItemType();
    }

    @Override
    protected int computeCardinality() {
        int c1 = getStart().getCardinality();
        int c2 = getStep().getCardinality();
        int c = c1 | c2;
        if ((c1 & StaticProperty.ALLOWS_ONE) != 0 && (c2 & StaticProperty.ALLOWS_ONE) != 0) {
            return c;
        }
        return c & ~StaticProperty.ALLOWS_ONE | StaticProperty.ALLOWS_ZERO;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContext context2 = context.newMinorContext();
        context2.trackFocus(getStart().iterate(context));
        Expression step = getStep();
        return new ContextMappingIterator(step::iterate, context2);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        SlashExpression exp = new SlashExpression(getStart().copy(rebindings), getStep().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "pathExpression";
    }

    @Override
    public String getStreamerName() {
        return "SlashExpression";
    }

    @Override
    public String toShortString() {
        return getStart().toShortString() + "/" + getStep().toShortString();
    }
}
