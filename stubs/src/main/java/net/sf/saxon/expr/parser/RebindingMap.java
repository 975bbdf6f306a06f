// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Binding;

import java.util.IdentityHashMap;
import java.util.Map;

/** Records, while an expression tree is copied, which new binding replaces each old one. */
public class RebindingMap {

    private final Map<Binding, Binding> map = new IdentityHashMap<>();

    public RebindingMap() {
    }

    public void put(Binding oldBinding, Binding newBinding) {
        map.put(oldBinding, newBinding);
    }

    public Binding get(Binding oldBinding) {
        return map.get(oldBinding);
    }
}
