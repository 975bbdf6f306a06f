// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public interface PlainType extends ItemType {

    StructuredQName getTypeName();

    boolean isNamespaceSensitive();

    Iterable<? extends PlainType> getPlainMemberTypes() throws MissingComponentException;
}
