// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.Iterator;

import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;

public interface AtomicSequence extends GroundedValue, Iterable<AtomicValue> {

    @Override
    AtomicValue head();

    // a wildcard: a project implementation returns AtomicIterator<StringValue>
    // Raw: implementations return iterators of their own value class, and callers take them as
    // iterators of AtomicValue.
    @Override
    @SuppressWarnings("rawtypes")
    AtomicIterator iterate();

    @Override
    AtomicValue itemAt(int n);

    @Override
    int getLength();

    CharSequence getCanonicalLexicalRepresentation();

    Comparable<?> getSchemaComparable();

    @Override
    CharSequence getStringValueCS();

    @Override
    String getStringValue();

    @Override
    Iterator<AtomicValue> iterator();
}
