// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class NotationValue extends QualifiedNameValue {

    public NotationValue(String prefix, String uri, String localName) {
        this(new StructuredQName(prefix, uri, localName), BuiltInAtomicType.NOTATION);
    }

    public NotationValue(StructuredQName qName, AtomicType typeLabel) {
        super(qName);
        this.typeLabel = typeLabel;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.NOTATION;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new NotationValue(qName, typeLabel);
    }
}
