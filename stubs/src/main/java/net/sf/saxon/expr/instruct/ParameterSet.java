// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

import java.util.Arrays;

/** The parameters passed to a template: names, values, and whether each value is already type-checked. */
public class ParameterSet {

    private StructuredQName[] keys;
    private Sequence[] values;
    private boolean[] typeChecked;
    private int used = 0;

    public ParameterSet() {
        this(10);
    }

    public ParameterSet(int capacity) {
        keys = new StructuredQName[capacity];
        values = new Sequence[capacity];
        typeChecked = new boolean[capacity];
    }

    /** A copy of an existing set, with room for extra more entries. */
    public ParameterSet(ParameterSet existing, int extra) {
        this(existing.used + extra);
        for (int i = 0; i < existing.used; i++) {
            put(existing.keys[i], existing.values[i], existing.typeChecked[i]);
        }
    }

    public int size() {
        return used;
    }

    public void put(StructuredQName id, Sequence value, boolean checked) {
        for (int i = 0; i < used; i++) {
            if (keys[i].equals(id)) {
                values[i] = value;
                typeChecked[i] = checked;
                return;
            }
        }
        if (used == keys.length) {
            int newLength = used <= 5 ? 10 : used * 2;
            keys = Arrays.copyOf(keys, newLength);
            values = Arrays.copyOf(values, newLength);
            typeChecked = Arrays.copyOf(typeChecked, newLength);
        }
        keys[used] = id;
        values[used] = value;
        typeChecked[used++] = checked;
    }

    public StructuredQName[] getParameterNames() {
        return Arrays.copyOf(keys, used);
    }

    public Sequence getValue(int index) {
        return values[index];
    }

    /** Replaces each lazily-evaluated value by its full value. */
    public void materializeValues() throws XPathException {
        for (int i = 0; i < used; i++) {
            if (values[i] != null) {
                values[i] = values[i].materialize();
            }
        }
    }
}
