// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public interface FunctionItemType extends ItemType {

    SequenceType[] getArgumentTypes();

    SequenceType getResultType();
}
