// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/** Compares an untyped value with a number, converting the untyped value to xs:double. */
public class UntypedNumericComparer implements AtomicComparer {

    @Override
    public StringCollator getCollator() {
        return null;
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    private static double toDouble(AtomicValue v) {
        if (v instanceof NumericValue) {
            return ((NumericValue) v).getDoubleValue();
        } else if (v instanceof StringValue) {
            try {
                // This uses Java number syntax, so "Infinity" parses and "INF" does not, unlike
                // xs:double casting.
                return Double.parseDouble(v.getStringValue().trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        throw new ClassCastException("Cannot compare " + v.getPrimitiveType() + " as a number");
    }

    @Override
    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        return Double.compare(toDouble(a), toDouble(b));
    }

    @Override
    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return toDouble(a) == toDouble(b);
    }

    @Override
    public String save() {
        return "UNC";
    }
}
