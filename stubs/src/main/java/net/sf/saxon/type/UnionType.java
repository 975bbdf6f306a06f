// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.SequenceType;

public interface UnionType extends ItemType {

    SequenceType getResultTypeOfCast();

    Iterable<? extends PlainType> getPlainMemberTypes() throws MissingComponentException;

    AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException;
}
