// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.AtomicValue;

public class EmptyAtomicSequence implements AtomicSequence {

    private static final EmptyAtomicSequence THE_INSTANCE = new EmptyAtomicSequence();

    public static EmptyAtomicSequence getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public AtomicValue head() {
        return null;
    }

    @Override
    public AtomicIterator<AtomicValue> iterate() {
        return () -> null;
    }

    @Override
    public AtomicValue itemAt(int n) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return this;
    }

    @Override
    public CharSequence getCanonicalLexicalRepresentation() {
        return "";
    }

    @Override
    public Comparable<?> getSchemaComparable() {
        return null;
    }

    @Override
    public CharSequence getStringValueCS() {
        return "";
    }

    @Override
    public String getStringValue() {
        return "";
    }

    @Override
    public boolean effectiveBooleanValue() {
        return false;
    }

    @Override
    public Iterator<AtomicValue> iterator() {
        return Collections.emptyIterator();
    }
}
