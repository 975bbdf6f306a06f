// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.GroundedValue;

import java.util.IdentityHashMap;
import java.util.Map;

/** Holds the values of the global variables of one package during one run. */
public class Bindery {

    private final Map<GlobalVariable, GroundedValue> values = new IdentityHashMap<>();

    public synchronized void setGlobalVariable(GlobalVariable binding, GroundedValue value) {
        values.put(binding, value);
    }

    public synchronized GroundedValue getGlobalVariable(GlobalVariable binding) {
        return values.get(binding);
    }
}
