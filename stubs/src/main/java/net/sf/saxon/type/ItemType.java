// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;

public interface ItemType {

    default Genre getGenre() {
        return Genre.ANY;
    }

    default boolean isAtomicType() {
        return false;
    }

    default boolean isPlainType() {
        return false;
    }

    default boolean isTrueItemType() {
        return true;
    }

    boolean matches(Item item, TypeHierarchy th);

    ItemType getPrimitiveItemType();

    int getPrimitiveType();

    UType getUType();

    default PlainType getAtomizedItemType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    /**
     * Always true here; the engine's map types give false.
     */
    default boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    default String getBasicAlphaCode() {
        return "";
    }

    default double getDefaultPriority() {
        return 0.0;
    }

    default String toExportString() {
        return toString();
    }
}
