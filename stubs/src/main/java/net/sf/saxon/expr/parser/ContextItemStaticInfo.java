// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;

/** What is known statically about the context item: its type and whether it may be absent. */
public class ContextItemStaticInfo {

    private final ItemType itemType;
    private final boolean contextMaybeUndefined;
    private boolean strictStreamabilityRules = false;

    public ContextItemStaticInfo(ItemType itemType, boolean maybeUndefined) {
        this.itemType = itemType;
        this.contextMaybeUndefined = maybeUndefined;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setStrictStreamabilityRules(boolean strict) {
        this.strictStreamabilityRules = strict;
    }

    public boolean isStrictStreamabilityRules() {
        return strictStreamabilityRules;
    }
}
