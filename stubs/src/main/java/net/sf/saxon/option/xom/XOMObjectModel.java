// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.option.xom;

import net.sf.saxon.lib.ExternalObjectModel;

/**
 * The xom tree model, for registration with a Configuration. (The stand-in holds no bridge to the
 * library itself.)
 */
public class XOMObjectModel implements ExternalObjectModel {

    private static final XOMObjectModel THE_INSTANCE = new XOMObjectModel();

    public static XOMObjectModel getInstance() {
        return THE_INSTANCE;
    }

    private XOMObjectModel() {
    }
}
