// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

import net.sf.saxon.lib.NamespaceConstant;

// The vendor extension functions in the vendor namespace.
public class VendorFunctionSetHE extends BuiltInFunctionSet {

    private static final VendorFunctionSetHE THE_INSTANCE = new VendorFunctionSetHE();

    public static VendorFunctionSetHE getInstance() {
        return THE_INSTANCE;
    }

    /**
     * Nothing is registered, so no saxon: function is available here, unlike the engine's set.
     */
    protected VendorFunctionSetHE() {
    }

    @Override
    public String getNamespace() {
        return NamespaceConstant.SAXON;
    }

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
}
