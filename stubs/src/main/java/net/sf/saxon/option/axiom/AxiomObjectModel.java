// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.option.axiom;

import net.sf.saxon.lib.ExternalObjectModel;

/**
 * The axiom tree model, for registration with a Configuration. (The stand-in holds no bridge to the
 * library itself.)
 */
public class AxiomObjectModel implements ExternalObjectModel {

    private static final AxiomObjectModel THE_INSTANCE = new AxiomObjectModel();

    public static AxiomObjectModel getInstance() {
        return THE_INSTANCE;
    }

    private AxiomObjectModel() {
    }
}
