// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.type.PlainType;

// Converts untyped atomic values of its operand to the required type, leaving others alone.
public class UntypedSequenceConverter extends AtomicSequenceConverter {

    public UntypedSequenceConverter(Expression sequence, PlainType requiredItemType) {
        super(sequence, requiredItemType);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        return new UntypedSequenceConverter(getBaseExpression().copy(rebindings), requiredItemType);
    }

    @Override
    public String getExpressionName() {
        return "convertUntyped";
    }
}
