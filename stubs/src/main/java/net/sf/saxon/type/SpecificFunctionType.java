// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import java.util.Arrays;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements FunctionItemType {

    private final SequenceType[] argTypes;
    private final SequenceType resultType;

    public SpecificFunctionType(SequenceType[] argTypes, SequenceType resultType) {
        this.argTypes = argTypes;
        this.resultType = resultType;
    }

    public SequenceType[] getArgumentTypes() {
        return argTypes;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public int getArity() {
        return argTypes.length;
    }

    /**
     * Only arity is checked here, while Saxon also tests the item's argument and result types.
     */
    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof Function && ((Function) item).getArity() == argTypes.length;
    }

    public ItemType getPrimitiveItemType() {
        return AnyFunctionType.getInstance();
    }

    public int getPrimitiveType() {
        return 99;
    }

    public UType getUType() {
        return UType.FUNCTION;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SpecificFunctionType
                && Arrays.equals(argTypes, ((SpecificFunctionType) other).argTypes)
                && resultType.equals(((SpecificFunctionType) other).resultType);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(argTypes) ^ resultType.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("function(");
        for (int i = 0; i < argTypes.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(argTypes[i]);
        }
        return sb.append(") as ").append(resultType).toString();
    }
}
