// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

import java.util.Arrays;

// Tests whether a value lies in an integer range: "V = (MIN to MAX)".
public class IntegerRangeTest extends Expression {

    private final Operand valueOp;
    private final Operand minOp;
    private final Operand maxOp;

    public IntegerRangeTest(Expression value, Expression min, Expression max) {
        valueOp = new Operand(this, value, OperandRole.ATOMIC_SEQUENCE);
        minOp = new Operand(this, min, OperandRole.ATOMIC_SEQUENCE);
        maxOp = new Operand(this, max, OperandRole.ATOMIC_SEQUENCE);
    }

    public Expression getValue() {
        return valueOp.getChildExpression();
    }

    public Expression getMin() {
        return minOp.getChildExpression();
    }

    public Expression getMax() {
        return maxOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return Arrays.asList(valueOp, minOp, maxOp);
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
        NumericValue min = (NumericValue) getMin().evaluateItem(context);
        NumericValue max = (NumericValue) getMax().evaluateItem(context);
        if (min == null || max == null) {
            return false;
        }
        SequenceIterator iter = getValue().iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            double d;
            if (item instanceof NumericValue) {
                d = ((NumericValue) item).getDoubleValue();
            } else {
                try {
                    // Java number syntax applies here, so "1d" and "Infinity" parse but "INF"
                    // fails, unlike the xs:double rules Saxon uses.
                    d = Double.parseDouble(item.getStringValue().trim());
                } catch (NumberFormatException e) {
                    throw new XPathException("Cannot convert '" + item.getStringValue() + "' to a number",
                                             "FORG0001", getLocation());
                }
            }
            if (d == Math.floor(d) && d >= min.getDoubleValue() && d <= max.getDoubleValue()) {
                iter.close();
                return true;
            }
        }
        return false;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new IntegerRangeTest(getValue().copy(rebindings), getMin().copy(rebindings), getMax().copy(rebindings));
    }

    @Override
    public String getExpressionName() {
        return "intRangeTest";
    }
}
