// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

import java.util.function.LongBinaryOperator;

// An arithmetic operation on operands of given types.
public abstract class Calculator {

    public abstract AtomicValue compute(AtomicValue a, AtomicValue b, XPathContext c) throws XPathException;

    // Integer operations, in the order plus, minus, times.
    public static final Calculator[] INTEGER_INTEGER = {
            new IntegerCalculator(Math::addExact),
            new IntegerCalculator(Math::subtractExact),
            new IntegerCalculator(Math::multiplyExact)
    };

    private static final class IntegerCalculator extends Calculator {
        private final LongBinaryOperator op;

        IntegerCalculator(LongBinaryOperator op) {
            this.op = op;
        }

        @Override
        public AtomicValue compute(AtomicValue a, AtomicValue b, XPathContext c) throws XPathException {
            // Overflow throws ArithmeticException here, whereas Saxon widens integers to arbitrary
            // precision.
            return Int64Value.makeIntegerValue(op.applyAsLong(((IntegerValue) a).longValue(), ((IntegerValue) b).longValue()));
        }
    }
}
