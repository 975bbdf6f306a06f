// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;

import java.util.ArrayList;
import java.util.List;

/** Allocates the slots of a stack frame and remembers the variable held in each. */
public class SlotManager {

    public static final SlotManager EMPTY = new SlotManager(0);

    private final List<StructuredQName> variableMap = new ArrayList<>();
    private int numberOfVariables;

    public SlotManager() {
    }

    public SlotManager(int n) {
        this.numberOfVariables = n;
        for (int i = 0; i < n; i++) {
            variableMap.add(null);
        }
    }

    public int getNumberOfVariables() {
        return numberOfVariables;
    }

    /** Allocates a slot to the named variable and returns its number. */
    public int allocateSlotNumber(StructuredQName qName) {
        variableMap.add(qName);
        return numberOfVariables++;
    }

    public List<StructuredQName> getVariableMap() {
        return variableMap;
    }
}
