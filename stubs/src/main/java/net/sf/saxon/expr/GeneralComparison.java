// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

import java.util.ArrayList;
import java.util.List;

// A general comparison ("=", "!=", "<", ...): true if some pair of atomized items compares true.
public class GeneralComparison extends BinaryExpression implements ComparisonExpression {

    protected int singletonOperator;
    protected AtomicComparer comparer;
    protected int comparisonCardinality = StaticProperty.ALLOWS_ZERO_OR_MORE;
    protected boolean needsRuntimeCheck = true;

    public GeneralComparison(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
        singletonOperator = getCorrespondingSingletonOperator(op);
    }

    // The value-comparison operator with the same meaning as a general-comparison operator.
    public static int getCorrespondingSingletonOperator(int op) {
        switch (op) {
            case Token.EQUALS:
                return Token.FEQ;
            case Token.NE:
                return Token.FNE;
            case Token.LT:
                return Token.FLT;
            case Token.LE:
                return Token.FLE;
            case Token.GT:
                return Token.FGT;
            case Token.GE:
                return Token.FGE;
            default:
                return op;
        }
    }

    @Override
    public int getSingletonOperator() {
        return singletonOperator;
    }

    @Override
    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    @Override
    public boolean convertsUntypedToOther() {
        return true;
    }

    public int getComparisonCardinality() {
        return comparisonCardinality;
    }

    public void setComparisonCardinality(int card) {
        this.comparisonCardinality = card;
    }

    public boolean needsRuntimeCheck() {
        return needsRuntimeCheck;
    }

    public void setNeedsRuntimeCheck(boolean needsCheck) {
        this.needsRuntimeCheck = needsCheck;
    }

    // Compares two atomic values with a value-comparison operator, under the rules of general
    // comparisons.
    public static boolean compare(AtomicValue a0, int operator, AtomicValue a1, AtomicComparer comparer,
                                  boolean checkTypes, XPathContext context, RetainedStaticContext nsResolver)
            throws XPathException {
        // Here nsResolver is ignored and untyped values are not cast to the other operand's type,
        // unlike Saxon's general comparison.
        return ValueComparison.compare(a0, operator, a1, comparer.provideContext(context), checkTypes);
    }

    @Override
    public ItemType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }

    @Override
    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    @Override
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        List<AtomicValue> right = new ArrayList<>();
        SequenceIterator iter1 = getRhsExpression().iterate(context);
        Item item;
        while ((item = iter1.next()) != null) {
            right.add((AtomicValue) item);
        }
        SequenceIterator iter0 = getLhsExpression().iterate(context);
        while ((item = iter0.next()) != null) {
            for (AtomicValue a1 : right) {
                if (compare((AtomicValue) item, singletonOperator, a1, comparer, needsRuntimeCheck,
                            context, getRetainedStaticContext())) {
                    iter0.close();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralComparison gc = new GeneralComparison(getLhsExpression().copy(rebindings), operator, getRhsExpression().copy(rebindings));
        gc.comparer = comparer;
        gc.comparisonCardinality = comparisonCardinality;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.setRetainedStaticContext(getRetainedStaticContext());
        gc.setLocation(getLocation());
        return gc;
    }

    @Override
    public String getExpressionName() {
        return "GeneralComparison";
    }

    @Override
    public String getStreamerName() {
        return "GeneralComparison";
    }
}
