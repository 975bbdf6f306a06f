// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Item;

public final class AnyItemType implements ItemType {

    private static final AnyItemType INSTANCE = new AnyItemType();

    private AnyItemType() {
    }

    public static AnyItemType getInstance() {
        return INSTANCE;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return true;
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return 0;
    }

    public UType getUType() {
        return UType.ANY;
    }

    @Override
    public String toString() {
        return "item()";
    }
}
