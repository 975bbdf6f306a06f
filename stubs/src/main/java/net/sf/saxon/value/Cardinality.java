// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;

public final class Cardinality {

    private Cardinality() {
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    public static boolean expectsMany(Expression expression) {
        return allowsMany(expression.getCardinality());
    }

    public static boolean subsumes(int c1, int c2) {
        return (c1 | c2) == c1;
    }

    /**
     * The cardinality of a value that has either of the two cardinalities.
     */
    public static int union(int c1, int c2) {
        int r = c1 | c2;
        if (r == (StaticProperty.ALLOWS_MANY | StaticProperty.ALLOWS_ZERO)) {
            r = StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        return r;
    }

    /**
     * The cardinality of the concatenation of two sequences.
     */
    public static int sum(int c1, int c2) {
        if (c1 == StaticProperty.EMPTY) {
            return c2;
        } else if (c2 == StaticProperty.EMPTY) {
            return c1;
        }
        boolean zero = allowsZero(c1) && allowsZero(c2);
        return StaticProperty.ALLOWS_ONE_OR_MORE | (zero ? StaticProperty.ALLOWS_ZERO : 0);
    }

    /**
     * The cardinality of a sequence made by taking c2 items for each of c1 items.
     */
    public static int multiply(int c1, int c2) {
        if (c1 == StaticProperty.EMPTY || c2 == StaticProperty.EMPTY) {
            return StaticProperty.EMPTY;
        } else if (c2 == StaticProperty.EXACTLY_ONE) {
            return c1;
        } else if (c1 == StaticProperty.EXACTLY_ONE) {
            return c2;
        }
        boolean zero = allowsZero(c1) || allowsZero(c2);
        boolean many = allowsMany(c1) || allowsMany(c2);
        return StaticProperty.ALLOWS_ONE | (zero ? StaticProperty.ALLOWS_ZERO : 0) | (many ? StaticProperty.ALLOWS_MANY : 0);
    }

    public static String getOccurrenceIndicator(int cardinality) {
        switch (cardinality & StaticProperty.CARDINALITY_MASK) {
            case StaticProperty.ALLOWS_ZERO_OR_ONE: return "?";
            case StaticProperty.ALLOWS_ZERO_OR_MORE: return "*";
            case StaticProperty.ALLOWS_ONE_OR_MORE: return "+";
            case StaticProperty.EMPTY: return "0";
            default: return "";
        }
    }
}
