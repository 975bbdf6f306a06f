// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * A map with any atomic keys. Keys are the same if they are the same number, the same string
 * (string-like types compare as strings), or otherwise the same type and lexical value.
 */
public class HashTrieMap implements MapItem {

    private final LinkedHashMap<Object, KeyValuePair> entries;

    public HashTrieMap() {
        this.entries = new LinkedHashMap<>();
    }

    private HashTrieMap(LinkedHashMap<Object, KeyValuePair> entries) {
        this.entries = entries;
    }

    private static Object sameKey(AtomicValue key) {
        if (key instanceof NumericValue) {
            NumericValue n = (NumericValue) key;
            double d = n.getDoubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return d;
            }
            try {
                BigDecimal dec = n.getDecimalValue();
                return dec.signum() == 0 ? BigDecimal.ZERO : dec.stripTrailingZeros();
            } catch (XPathException e) {
                return d;
            }
        }
        if (key instanceof StringValue) {
            return key.getStringValue();
        }
        // Other keys match here only by primitive type and string value. So two dateTimes for the
        // same instant in different timezones are two keys, while op:same-key treats them as one.
        return List.of(key.getPrimitiveType().toString(), key.getStringValue());
    }

    /**
     * Add or replace an entry while the map is being built. Returns true if the key was already there.
     */
    public boolean initialPut(AtomicValue key, GroundedValue value) {
        return entries.put(sameKey(key), new KeyValuePair(key, value)) != null;
    }

    /**
     * Return a new map with the entry added (or replaced); this map is unchanged.
     */
    public HashTrieMap addEntry(AtomicValue key, GroundedValue value) {
        LinkedHashMap<Object, KeyValuePair> copy = new LinkedHashMap<>(entries);
        copy.put(sameKey(key), new KeyValuePair(key, value));
        return new HashTrieMap(copy);
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        KeyValuePair pair = entries.get(sameKey(key));
        return pair == null ? null : pair.value;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> list = new ArrayList<>(entries.values());
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("map{");
        for (Map.Entry<Object, KeyValuePair> e : entries.entrySet()) {
            if (sb.length() > 4) {
                sb.append(',');
            }
            sb.append(e.getValue().key).append(':').append(e.getValue().value);
        }
        return sb.append('}').toString();
    }
}
