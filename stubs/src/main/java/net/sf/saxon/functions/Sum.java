// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

import java.math.BigDecimal;

// fn:sum
public class Sum extends SystemFunction {

    // The total of the atomized values, or null for an empty sequence. Only numeric values are
    // summed (untyped values as doubles), promoted as integer, decimal, float, double.
    public static AtomicValue total(SequenceIterator in, XPathContext context, Location locator) throws XPathException {
        int kind = -1; // 0 integer, 1 decimal, 2 float, 3 double
        BigDecimal exact = BigDecimal.ZERO;
        double approx = 0;
        Item item;
        while ((item = in.next()) != null) {
            AtomicSequence atoms = item.atomize();
            for (int i = 0; i < atoms.getLength(); i++) {
                AtomicValue v = atoms.itemAt(i);
                if (v instanceof UntypedAtomicValue) {
                    try {
                        v = new DoubleValue(Double.parseDouble(v.getStringValue().trim()));
                    } catch (NumberFormatException e) {
                        throw new XPathException("Cannot convert '" + v.getStringValue() + "' to xs:double", "FORG0001", locator);
                    }
                }
                // Durations fail here, but Saxon's fn:sum also totals dayTimeDuration and
                // yearMonthDuration values.
                if (!(v instanceof NumericValue)) {
                    throw new XPathException("Input to sum() contains a non-numeric value", "FORG0006", locator);
                }
                int k = v instanceof IntegerValue ? 0 : v instanceof DecimalValue ? 1 : v instanceof FloatValue ? 2 : 3;
                kind = Math.max(kind, k);
                if (k <= 1) {
                    exact = exact.add(((NumericValue) v).getDecimalValue());
                }
                // Floats are added in double precision and narrowed only at the end, unlike
                // Saxon's float-by-float addition.
                approx += ((NumericValue) v).getDoubleValue();
            }
        }
        switch (kind) {
            case -1:
                return null;
            case 0:
                return IntegerValue.makeIntegerValue(exact.toBigIntegerExact());
            case 1:
                return new BigDecimalValue(exact);
            case 2:
                return new FloatValue((float) approx);
            default:
                return new DoubleValue(approx);
        }
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        AtomicValue sum = total(arguments[0].iterate(), context, null);
        if (sum != null) {
            return sum;
        }
        return arguments.length > 1 ? arguments[1] : new Int64Value(0);
    }

    @Override
    public String getCompilerName() {
        return "SumCompiler";
    }
}
