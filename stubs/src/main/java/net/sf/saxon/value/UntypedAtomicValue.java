// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value, BuiltInAtomicType.UNTYPED_ATOMIC);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new UntypedAtomicValue(value);
    }
}
