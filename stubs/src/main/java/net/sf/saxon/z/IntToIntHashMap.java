// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

import java.util.Map;

public class IntToIntHashMap implements IntToIntMap {

    private final Map<Integer, Integer> map;
    private final int defaultValue = Integer.MAX_VALUE;

    public IntToIntHashMap() {
        map = new java.util.HashMap<>();
    }

    public IntToIntHashMap(int capacity) {
        map = new java.util.HashMap<>(capacity);
    }

    @Override
    public int get(int key) {
        Integer v = map.get(key);
        return v == null ? defaultValue : v;
    }

    @Override
    public void put(int key, int value) {
        map.put(key, value);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }
}
