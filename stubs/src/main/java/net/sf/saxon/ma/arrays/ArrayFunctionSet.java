// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;

/**
 * The functions of the array namespace (no implementation classes are registered in the stand-in).
 */
public class ArrayFunctionSet extends BuiltInFunctionSet {

    private static final ArrayFunctionSet THE_INSTANCE = new ArrayFunctionSet();

    public static ArrayFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private ArrayFunctionSet() {
    }

    @Override
    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/array";
    }

    @Override
    public String getConventionalPrefix() {
        return "array";
    }
}
