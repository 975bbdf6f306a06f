// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends QualifiedNameValue {

    public QNameValue(String prefix, String uri, String localName) {
        this(new StructuredQName(prefix, uri, localName), BuiltInAtomicType.QNAME);
    }

    public QNameValue(StructuredQName qName, AtomicType typeLabel) {
        super(qName);
        this.typeLabel = typeLabel;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.QNAME;
    }

    @Override
    public AtomicValue copyAsSubType(AtomicType typeLabel) {
        return new QNameValue(qName, typeLabel);
    }
}
