// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.SequenceType;

public final class AnyFunctionType implements FunctionItemType {

    private static final AnyFunctionType INSTANCE = new AnyFunctionType();

    private AnyFunctionType() {
    }

    public static AnyFunctionType getInstance() {
        return INSTANCE;
    }

    public SequenceType[] getArgumentTypes() {
        return null;
    }

    public SequenceType getResultType() {
        return SequenceType.ANY_SEQUENCE;
    }

    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof Function;
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return 99;
    }

    public UType getUType() {
        return UType.FUNCTION;
    }

    @Override
    public String toString() {
        return "function(*)";
    }
}
