// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.option.jdom2;

import net.sf.saxon.lib.ExternalObjectModel;

/**
 * The jdom2 tree model, for registration with a Configuration. (The stand-in holds no bridge to the
 * library itself.)
 */
public class JDOM2ObjectModel implements ExternalObjectModel {

    private static final JDOM2ObjectModel THE_INSTANCE = new JDOM2ObjectModel();

    public static JDOM2ObjectModel getInstance() {
        return THE_INSTANCE;
    }

    private JDOM2ObjectModel() {
    }
}
