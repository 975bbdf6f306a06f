// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.accum;

import net.sf.saxon.om.TreeInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Holds, for each tree, the accumulator values computed for it during a transformation. */
public class AccumulatorManager {

    private final Map<TreeInfo, Map<Accumulator, IAccumulatorData>> accumulatorDataIndex = new WeakHashMap<>();

    public AccumulatorManager() {
    }

    public synchronized void addAccumulatorData(TreeInfo doc, Accumulator acc, IAccumulatorData accData) {
        accumulatorDataIndex.computeIfAbsent(doc, k -> new HashMap<>()).put(acc, accData);
    }

}
