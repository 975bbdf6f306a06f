// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * A map whose keys are all strings.
 */
public class DictionaryMap implements MapItem {

    private final LinkedHashMap<String, GroundedValue> entries = new LinkedHashMap<>();

    public DictionaryMap() {
    }

    /**
     * Add or replace an entry while the map is being built.
     */
    public void initialPut(String key, GroundedValue value) {
        entries.put(key, value);
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        return key instanceof StringValue ? entries.get(key.getStringValue()) : null;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> list = new ArrayList<>();
        for (Map.Entry<String, GroundedValue> e : entries.entrySet()) {
            list.add(new KeyValuePair(new StringValue(e.getKey()), e.getValue()));
        }
        return list;
    }
}
