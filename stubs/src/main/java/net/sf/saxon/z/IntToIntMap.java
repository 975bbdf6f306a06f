// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.z;

public interface IntToIntMap {

    int get(int key);

    void put(int key, int value);

    int size();

    int getDefaultValue();
}
