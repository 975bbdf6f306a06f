// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntHashMap<T> {

    private final Map<Integer, T> map;

    public IntHashMap() {
        map = new HashMap<>();
    }

    public IntHashMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public T get(int key) {
        return map.get(key);
    }

    public T put(int key, T value) {
        return map.put(key, value);
    }

    public T remove(int key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public IntIterator keyIterator() {
        Iterator<Integer> it = new ArrayList<>(map.keySet()).iterator();
        return new IntIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int next() {
                return it.next();
            }
        };
    }

    public Iterator<T> valueIterator() {
        return map.values().iterator();
    }
}
