// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.*;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;

// The standard functions of the fn namespace in this language version (registered in the stand-in: those whose
// implementation classes the project names or makes calls on).
public class XSLT30FunctionSet extends BuiltInFunctionSet {

    private static final XSLT30FunctionSet THE_INSTANCE = new XSLT30FunctionSet();

    public static XSLT30FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    protected XSLT30FunctionSet() {
        init();
    }

    private void init() {
        reg("accumulator-before", 1, AccumulatorFn.AccumulatorBefore.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION);
        reg("accumulator-after", 1, AccumulatorFn.AccumulatorAfter.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION);
        reg("document", 1, DocumentFn.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION);
        reg("key", 2, KeyFn.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION, OperandUsage.ABSORPTION);
        reg("key", 3, KeyFn.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION, OperandUsage.ABSORPTION, OperandUsage.NAVIGATION);
        reg("snapshot", 1, SnapshotFn.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION);
    }

    private void reg(String name, int arity, Class<? extends SystemFunction> implementation, int cardinality,
                     OperandUsage... usage) {
        // Entries get item type item() and no properties; the engine's set records each result
        // type.
        register(name, arity, implementation, AnyItemType.getInstance(), cardinality, 0).usage = usage;
    }
}
