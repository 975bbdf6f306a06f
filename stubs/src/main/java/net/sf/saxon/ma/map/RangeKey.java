// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * A map view of the part of a key index whose (string) keys lie between a minimum and a maximum,
 * both inclusive; a null bound is open.
 */
public class RangeKey implements MapItem {

    private final String min;
    private final String max;
    private final TreeMap<Object, Object> index;

    public RangeKey(String min, String max, TreeMap<Object, Object> index) {
        this.min = min;
        this.max = max;
        this.index = index;
    }

    private static String keyString(Object key) {
        return key instanceof AtomicValue ? ((AtomicValue) key).getStringValue() : key.toString();
    }

    private boolean inRange(String key) {
        return (min == null || key.compareTo(min) >= 0) && (max == null || key.compareTo(max) <= 0);
    }

    @SuppressWarnings("unchecked")
    private static GroundedValue asValue(Object value) {
        if (value instanceof GroundedValue) {
            return (GroundedValue) value;
        } else if (value instanceof Collection) {
            return SequenceExtent.makeSequenceExtent(new ArrayList<>((Collection<? extends Item>) value));
        }
        throw new IllegalStateException("Unexpected value in key index: " + value);
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        String k = key.getStringValue();
        if (!inRange(k)) {
            return null;
        }
        for (Map.Entry<Object, Object> e : index.entrySet()) {
            if (keyString(e.getKey()).equals(k)) {
                return asValue(e.getValue());
            }
        }
        return null;
    }

    @Override
    public int size() {
        int n = 0;
        for (Object k : index.keySet()) {
            if (inRange(keyString(k))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> list = new ArrayList<>();
        for (Map.Entry<Object, Object> e : index.entrySet()) {
            String k = keyString(e.getKey());
            if (inRange(k)) {
                list.add(new KeyValuePair(new StringValue(k), asValue(e.getValue())));
            }
        }
        return list;
    }
}
