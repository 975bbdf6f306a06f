// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.accum;

import net.sf.saxon.om.StructuredQName;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The accumulators declared in a package, by name. */
public class AccumulatorRegistry {

    protected Map<StructuredQName, Accumulator> accumulatorsByName = new HashMap<>();

    public AccumulatorRegistry() {
    }

    public void addAccumulator(Accumulator acc) {
        if (acc.getAccumulatorName() != null) {
            accumulatorsByName.put(acc.getAccumulatorName(), acc);
        }
    }

    public Accumulator getAccumulator(StructuredQName name) {
        return accumulatorsByName.get(name);
    }

}
