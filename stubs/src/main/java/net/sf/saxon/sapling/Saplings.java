// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sapling;

public class Saplings {

    public static SaplingElement elem(String name) {
        return new SaplingElement(name);
    }

    public static SaplingDocument doc() {
        return new SaplingDocument();
    }
}
