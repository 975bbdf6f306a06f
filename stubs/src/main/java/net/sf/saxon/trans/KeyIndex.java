// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import java.util.Map;

/** The index built for one key over one document: key values to the nodes that have them. */
public class KeyIndex {

    private final Map<Object, Object> index;

    public KeyIndex(Map<Object, Object> index) {
        this.index = index;
    }

    public Map<Object, Object> getUnderlyingMap() {
        return index;
    }
}
