// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Genre;
import net.sf.saxon.value.AtomicValue;

public interface AtomicType extends SimpleType, PlainType {

    @Override
    default Genre getGenre() {
        return Genre.ATOMIC;
    }

    @Override
    default boolean isAtomicType() {
        return true;
    }

    ValidationFailure validate(AtomicValue primValue, CharSequence lexicalValue, ConversionRules rules);

    boolean isAbstract();

    boolean isPrimitiveType();

    boolean isOrdered(boolean optimistic);

    StringConverter getStringConverter(ConversionRules rules);

    @Override
    AtomicType getPrimitiveItemType();

    @Override
    AtomicType getAtomizedItemType();
}
