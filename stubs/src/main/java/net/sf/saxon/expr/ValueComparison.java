// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

// A value comparison: "eq", "ne", "lt", "le", "gt", "ge".
public final class ValueComparison extends BinaryExpression implements ComparisonExpression {

    private AtomicComparer comparer;
    /**
     * Nothing in this stub sets resultWhenEmpty to a value, so an empty operand always gives the
     * empty sequence; the engine can set it during optimization.
     */
    private BooleanValue resultWhenEmpty = null;
    private boolean needsRuntimeCheck = false;

    public ValueComparison(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }

    @Override
    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    @Override
    public int getSingletonOperator() {
        return operator;
    }

    @Override
    public boolean convertsUntypedToOther() {
        return false;
    }

    // The result when either operand is empty: null means the empty sequence.
    public BooleanValue getResultWhenEmpty() {
        return resultWhenEmpty;
    }

    // True if it can only be known at run time whether the operand types are comparable.
    public boolean needsRuntimeComparabilityCheck() {
        return needsRuntimeCheck;
    }

    // Compares two atomic values with a value-comparison operator.
    public static boolean compare(AtomicValue v0, int op, AtomicValue v1, AtomicComparer comparer, boolean checkTypes)
            throws XPathException {
        // checkTypes is ignored in this stub; in the engine a true value makes incomparable
        // operand types raise XPTY0004.
        if (v0.isNaN() || v1.isNaN()) {
            return op == Token.FNE;
        }
        int c = comparer.compareAtomicValues(v0, v1);
        switch (op) {
            case Token.FEQ:
                return c == 0;
            case Token.FNE:
                return c != 0;
            case Token.FGT:
                return c > 0;
            case Token.FLT:
                return c < 0;
            case Token.FGE:
                return c >= 0;
            case Token.FLE:
                return c <= 0;
            default:
                throw new UnsupportedOperationException("Unknown operator " + op);
        }
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    protected int computeCardinality() {
        return resultWhenEmpty == null ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public BooleanValue evaluateItem(XPathContext context) throws XPathException {
        AtomicValue v0 = (AtomicValue) getLhsExpression().evaluateItem(context);
        AtomicValue v1 = v0 == null ? null : (AtomicValue) getRhsExpression().evaluateItem(context);
        if (v0 == null || v1 == null) {
            return resultWhenEmpty;
        }
        return BooleanValue.get(compare(v0, operator, v1, comparer.provideContext(context), needsRuntimeCheck));
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        BooleanValue b = evaluateItem(context);
        return b != null && b.getBooleanValue();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ValueComparison vc = new ValueComparison(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        vc.comparer = comparer;
        vc.resultWhenEmpty = resultWhenEmpty;
        vc.needsRuntimeCheck = needsRuntimeCheck;
        vc.setRetainedStaticContext(getRetainedStaticContext());
        vc.setLocation(getLocation());
        return vc;
    }

    @Override
    public String getExpressionName() {
        return "ValueComparison";
    }
}
