// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

import java.util.ArrayList;
import java.util.List;

/** The set of xsl:key declarations that share one name. */
public class KeyDefinitionSet {

    private final StructuredQName keyName;
    private final List<KeyDefinition> keyDefinitions = new ArrayList<>(3);
    private String collationName;
    private boolean rangeKey;

    public KeyDefinitionSet(StructuredQName keyName) {
        this.keyName = keyName;
    }

    public void addKeyDefinition(KeyDefinition keyDef) throws XPathException {
        if (keyDefinitions.isEmpty()) {
            collationName = keyDef.getCollationName();
            rangeKey = keyDef.isRangeKey();
        } else if (collationName == null ? keyDef.getCollationName() != null : !collationName.equals(keyDef.getCollationName())) {
            throw new XPathException("All keys with the same name must use the same collation", "XTSE1220");
        }
        keyDefinitions.add(keyDef);
    }

    public StructuredQName getKeyName() {
        return keyName;
    }

    public List<KeyDefinition> getKeyDefinitions() {
        return keyDefinitions;
    }

    public String getCollationName() {
        return collationName;
    }

    public boolean isRangeKey() {
        return rangeKey;
    }
}
