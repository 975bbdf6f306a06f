// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

public interface ConversionResult {

    AtomicValue asAtomic() throws ValidationException;
}
