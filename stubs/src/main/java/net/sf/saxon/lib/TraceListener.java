// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.lib;

import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trace.Traceable;

public interface TraceListener {

    void enter(Traceable instruction, Map<String, Object> properties, XPathContext context);

    void leave(Traceable instruction);

    void startCurrentItem(Item currentItem);

    void endCurrentItem(Item currentItem);

    // Called by fn:trace() for each traced item (listeners that do not record these ignore them).
    default void fnTrace(String label, Item value, XPathContext context) {
    }
}
