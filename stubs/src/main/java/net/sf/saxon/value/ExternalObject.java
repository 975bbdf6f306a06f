// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public interface ExternalObject<T> extends Item {

    T getObject();
}
