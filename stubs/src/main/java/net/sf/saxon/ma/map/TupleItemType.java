// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.SequenceType;

/**
 * The type of a map with named fields, each with a declared type; if not extensible, no other
 * keys are allowed.
 */
public class TupleItemType implements ItemType {

    private final List<String> names;
    private final List<SequenceType> types;
    private final boolean extensible;

    public TupleItemType(List<String> names, List<SequenceType> types, boolean extensible) {
        this.names = new ArrayList<>(names);
        this.types = new ArrayList<>(types);
        this.extensible = extensible;
    }

    /**
     * A map matches if, when the type is not extensible, all its keys are field names. (The
     * stand-in does not check the field values against their declared types.)
     */
    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        if (!(item instanceof MapItem)) {
            return false;
        }
        if (!extensible) {
            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                if (!names.contains(pair.key.getStringValue())) {
                    return false;
                }
            }
        }
        return true;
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
        StringBuilder sb = new StringBuilder("tuple(");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(names.get(i)).append(" as ").append(types.get(i));
        }
        if (extensible) {
            sb.append(", *");
        }
        return sb.append(')').toString();
    }
}
