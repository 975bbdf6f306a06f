// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;

import java.util.HashMap;
import java.util.Map;

/** Holds the named item types (type aliases) declared in a package. */
public class TypeAliasManager {

    private final Map<StructuredQName, ItemType> aliases = new HashMap<>();

    public void registerTypeAlias(StructuredQName name, ItemType type) {
        aliases.put(name, type);
    }

    public ItemType getItemType(StructuredQName alias) {
        return aliases.get(alias);
    }
}
