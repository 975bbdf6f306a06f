// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class AnyURIValue extends StringValue {

    public AnyURIValue(CharSequence value) {
        this(value, BuiltInAtomicType.ANY_URI);
    }

    public AnyURIValue(CharSequence value, AtomicType type) {
        // This stub only trims whitespace at the ends and keeps inner runs as they are, unlike
        // Saxon, which collapses all whitespace in an xs:anyURI.
        super(value == null ? "" : value.toString().trim(), type);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_URI;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new AnyURIValue(value, typeLabel);
    }
}
