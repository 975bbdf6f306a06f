// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.Pattern;

import java.util.HashMap;
import java.util.Map;

/** Holds the key definitions of a package. */
public class KeyManager {

    private final Map<StructuredQName, KeyDefinitionSet> keyDefinitions = new HashMap<>(10);

    public void addKeyDefinition(StructuredQName keyName, KeyDefinition keydef, boolean reusable, Configuration config)
            throws XPathException {
        KeyDefinitionSet set = keyDefinitions.computeIfAbsent(keyName, KeyDefinitionSet::new);
        set.addKeyDefinition(keydef);
    }

    public KeyDefinitionSet getKeyDefinitionSet(StructuredQName qName) {
        return keyDefinitions.get(qName);
    }

    public KeyDefinitionSet findKeyDefinition(Pattern finder, Expression use, String collationName) {
        for (KeyDefinitionSet set : keyDefinitions.values()) {
            if (set.getKeyDefinitions().size() == 1) {
                KeyDefinition def = set.getKeyDefinitions().get(0);
                if (def.getMatch().equals(finder) && def.getUse().equals(use)
                        && (collationName == null ? def.getCollationName() == null : collationName.equals(def.getCollationName()))) {
                    return set;
                }
            }
        }
        return null;
    }

    public int getNumberOfKeyDefinitions() {
        return keyDefinitions.size();
    }

    /**
     * This always throws in the stub. Saxon's class builds or reuses the key's index for the
     * document.
     */
    public KeyIndex obtainIndex(KeyDefinitionSet keySet, TreeInfo doc, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
