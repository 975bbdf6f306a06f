// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

import java.util.HashMap;
import java.util.Map;

/** The values supplied for the global parameters of a stylesheet or query. */
public class GlobalParameterSet {

    private final Map<StructuredQName, Sequence> params = new HashMap<>();

    public GlobalParameterSet() {
    }

    public void put(StructuredQName qName, Sequence value) {
        if (value == null) {
            params.remove(qName);
        } else {
            params.put(qName, value);
        }
    }

    public Sequence get(StructuredQName qName) {
        return params.get(qName);
    }
}
