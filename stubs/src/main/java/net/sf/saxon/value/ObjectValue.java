// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.AtomicSequence;

public class ObjectValue<T> implements ExternalObject<T> {

    private final T value;

    public ObjectValue(T object) {
        this.value = object;
    }

    @Override
    public T getObject() {
        return value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(value);
    }

    @Override
    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    @Override
    public AtomicSequence atomize() {
        return new StringValue(getStringValue());
    }

    @Override
    public boolean effectiveBooleanValue() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectValue && java.util.Objects.equals(value, ((ObjectValue<?>) other).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
