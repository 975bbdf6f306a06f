// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.ItemType;

/** A pattern matching every item of a given item type. */
public class ItemTypePattern extends Pattern {

    private final ItemType itemType;

    public ItemTypePattern(ItemType test) {
        this.itemType = test;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return itemType.matches(item, context.getConfiguration().getTypeHierarchy());
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return "~" + itemType;
    }
}
