// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.functions;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

// The functions of the math namespace (no implementation classes are registered in the stand-in).
public class MathFunctionSet extends BuiltInFunctionSet {

    private static final MathFunctionSet THE_INSTANCE = new MathFunctionSet();

    public static MathFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private MathFunctionSet() {
    }

    @Override
    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/math";
    }

    @Override
    public String getConventionalPrefix() {
        return "math";
    }
}
