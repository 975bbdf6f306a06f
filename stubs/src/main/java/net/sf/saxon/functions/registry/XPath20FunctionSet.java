// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.*;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;

// The standard functions of the fn namespace in this language version (registered in the stand-in: those whose
// implementation classes the project names or makes calls on).
public class XPath20FunctionSet extends BuiltInFunctionSet {

    private static final XPath20FunctionSet THE_INSTANCE = new XPath20FunctionSet();

    public static XPath20FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    protected XPath20FunctionSet() {
        init();
    }

    private void init() {
        reg("boolean", 1, BooleanFn.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("count", 1, Count.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("empty", 1, Empty.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("exists", 1, Exists.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("not", 1, NotFn.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("reverse", 1, Reverse.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION);
        reg("string-length", 1, StringLength_1.class, StaticProperty.EXACTLY_ONE, OperandUsage.ABSORPTION);
        reg("subsequence", 2, Subsequence_2.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION, OperandUsage.ABSORPTION);
        reg("doc", 1, Doc.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
        reg("sum", 1, Sum.class, StaticProperty.EXACTLY_ONE, OperandUsage.ABSORPTION);
        reg("sum", 2, Sum.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION, OperandUsage.ABSORPTION);
        reg("trace", 1, Trace.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION);
        reg("trace", 2, Trace.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION, OperandUsage.ABSORPTION);
        reg("min", 1, Minimax.Min.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
        reg("max", 1, Minimax.Max.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
    }

    private void reg(String name, int arity, Class<? extends SystemFunction> implementation, int cardinality,
                     OperandUsage... usage) {
        // Every entry gets item type item() and no properties; the engine's set records each
        // function's own result type, properties and argument types.
        register(name, arity, implementation, AnyItemType.getInstance(), cardinality, 0).usage = usage;
    }
}
