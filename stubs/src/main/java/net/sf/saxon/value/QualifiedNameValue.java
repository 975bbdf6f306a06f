// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.StructuredQName;

public abstract class QualifiedNameValue extends AtomicValue {

    protected final StructuredQName qName;

    protected QualifiedNameValue(StructuredQName qName) {
        this.qName = qName;
    }

    public String getPrefix() {
        return qName.getPrefix();
    }

    public String getNamespaceURI() {
        return qName.getURI();
    }

    public String getLocalName() {
        return qName.getLocalPart();
    }

    public StructuredQName getStructuredQName() {
        return qName;
    }

    public String getClarkName() {
        return qName.getClarkName();
    }

    public String getEQName() {
        return qName.getEQName();
    }

    @Override
    protected CharSequence getPrimitiveStringValue() {
        return qName.getDisplayName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QualifiedNameValue && getClass() == other.getClass()
                && qName.equals(((QualifiedNameValue) other).qName);
    }

    @Override
    public int hashCode() {
        return qName.hashCode();
    }
}
