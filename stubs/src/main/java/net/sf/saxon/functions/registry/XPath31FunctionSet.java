// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.functions.*;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;

// The standard functions of the fn namespace in this language version (registered in the stand-in: those whose
// implementation classes the project names or makes calls on).
public class XPath31FunctionSet extends BuiltInFunctionSet {

    private static final XPath31FunctionSet THE_INSTANCE = new XPath31FunctionSet();

    public static XPath31FunctionSet getInstance() {
        return THE_INSTANCE;
    }

    protected XPath31FunctionSet() {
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
        reg("generate-id", 1, GenerateId_1.class, StaticProperty.EXACTLY_ONE, OperandUsage.INSPECTION);
        reg("doc", 1, Doc.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
        reg("sum", 1, Sum.class, StaticProperty.EXACTLY_ONE, OperandUsage.ABSORPTION);
        reg("sum", 2, Sum.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION, OperandUsage.ABSORPTION);
        reg("trace", 1, Trace.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION);
        reg("trace", 2, Trace.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.TRANSMISSION, OperandUsage.ABSORPTION);
        reg("min", 1, Minimax.Min.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
        reg("max", 1, Minimax.Max.class, StaticProperty.ALLOWS_ZERO_OR_ONE, OperandUsage.ABSORPTION);
        reg("string-join", 1, StringJoin.class, StaticProperty.EXACTLY_ONE, OperandUsage.ABSORPTION);
        reg("string-join", 2, StringJoin.class, StaticProperty.EXACTLY_ONE, OperandUsage.ABSORPTION, OperandUsage.ABSORPTION);
        reg("data", 1, Data_1.class, StaticProperty.ALLOWS_ZERO_OR_MORE, OperandUsage.ABSORPTION);
    }

    private void reg(String name, int arity, Class<? extends SystemFunction> implementation, int cardinality,
                     OperandUsage... usage) {
        // Every entry gets item type item() and no properties; the engine's set records each
        // function's own result type, properties and argument types.
        register(name, arity, implementation, AnyItemType.getInstance(), cardinality, 0).usage = usage;
    }
}
