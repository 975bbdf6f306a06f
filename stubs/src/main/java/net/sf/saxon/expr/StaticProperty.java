// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

// The bits of an expression's static properties: dependencies in the low bits, then the
// cardinality, then the special properties.
public abstract class StaticProperty {

    // depends on the context item, the position, the size, or the context document
    public static final int DEPENDS_ON_FOCUS = 0x02 | 0x04 | 0x08 | 0x10;

    public static final int DEPENDENCY_MASK = 0x1FFF;

    public static final int ALLOWS_ZERO = 1 << 13;
    public static final int ALLOWS_ONE = 1 << 14;
    public static final int ALLOWS_MANY = 1 << 15;
    public static final int CARDINALITY_MASK = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    public static final int ALLOWS_ONE_OR_MORE = ALLOWS_ONE | ALLOWS_MANY;
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    public static final int EMPTY = ALLOWS_ZERO;
    public static final int EXACTLY_ZERO = ALLOWS_ZERO;

    public static final int SPECIAL_PROPERTY_MASK = 0xFFFF0000;

    private StaticProperty() {
    }
}
