// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.option.dom4j;

import net.sf.saxon.lib.ExternalObjectModel;

/**
 * The dom4j tree model, for registration with a Configuration. (The stand-in holds no bridge to the
 * library itself.)
 */
public class DOM4JObjectModel implements ExternalObjectModel {

    private static final DOM4JObjectModel THE_INSTANCE = new DOM4JObjectModel();

    public static DOM4JObjectModel getInstance() {
        return THE_INSTANCE;
    }

    private DOM4JObjectModel() {
    }
}
