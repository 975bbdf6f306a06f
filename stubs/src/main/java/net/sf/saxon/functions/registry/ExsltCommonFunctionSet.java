// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions.registry;

// The EXSLT common functions (no implementation classes are registered in the stand-in).
public class ExsltCommonFunctionSet extends BuiltInFunctionSet {

    private static final ExsltCommonFunctionSet THE_INSTANCE = new ExsltCommonFunctionSet();

    public static ExsltCommonFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    /**
     * With nothing registered, no exsl function is available here; the engine's set offers
     * node-set and object-type.
     */
    private ExsltCommonFunctionSet() {
    }

    @Override
    public String getNamespace() {
        return "http://exslt.org/common";
    }

    @Override
    public String getConventionalPrefix() {
        return "exsl";
    }
}
