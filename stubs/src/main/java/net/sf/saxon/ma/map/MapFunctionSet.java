// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.ma.map;

import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * The functions of the map namespace that this project calls: map:contains and map:entry.
 */
public class MapFunctionSet extends BuiltInFunctionSet {

    private static final MapFunctionSet THE_INSTANCE = new MapFunctionSet();

    public static MapFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private MapFunctionSet() {
        register("contains", 2, MapContains.class, BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE, 0).usage =
                new OperandUsage[]{OperandUsage.INSPECTION, OperandUsage.ABSORPTION};
        register("entry", 2, MapEntry.class, AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE, 0).usage =
                new OperandUsage[]{OperandUsage.ABSORPTION, OperandUsage.NAVIGATION};
    }

    @Override
    public String getNamespace() {
        return "http://www.w3.org/2005/xpath-functions/map";
    }

    @Override
    public String getConventionalPrefix() {
        return "map";
    }

    /**
     * map:contains($map, $key)
     */
    public static class MapContains extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            MapItem map = (MapItem) arguments[0].head();
            AtomicValue key = (AtomicValue) arguments[1].head();
            return BooleanValue.get(map.get(key) != null);
        }
    }

    /**
     * map:entry($key, $value)
     */
    public static class MapEntry extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            HashTrieMap map = new HashTrieMap();
            map.initialPut((AtomicValue) arguments[0].head(), arguments[1].materialize());
            return map;
        }
    }
}
