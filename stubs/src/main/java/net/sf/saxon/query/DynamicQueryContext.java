// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;

import java.util.HashMap;
import java.util.Map;

// The dynamic context for running a query: context item and external variable values.
public class DynamicQueryContext {

    private final Configuration config;
    private Item contextItem;
    private final Map<StructuredQName, Sequence> parameters = new HashMap<>();

    public DynamicQueryContext(Configuration config) {
        this.config = config;
    }

    public void setContextItem(Item item) {
        this.contextItem = item;
    }

    public void setParameter(StructuredQName name, Sequence value) {
        parameters.put(name, value);
    }
}
