// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;

/**
 * The type array(*).
 */
public class ArrayItemType implements ItemType {

    private static final ArrayItemType ANY_ARRAY_TYPE = new ArrayItemType();

    private ArrayItemType() {
    }

    public static ArrayItemType getInstance() {
        return ANY_ARRAY_TYPE;
    }

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof ArrayItem;
    }

    @Override
    public ItemType getPrimitiveItemType() {
        return this;
    }

    @Override
    public int getPrimitiveType() {
        return 99;
    }

    @Override
    public UType getUType() {
        return UType.FUNCTION;
    }

    @Override
    public String toString() {
        return "array(*)";
    }
}
