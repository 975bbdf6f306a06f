// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.EnumSet;

public class EnumSetTool {
    public static <E extends Enum<E>> EnumSet<E> intersect(EnumSet<E> a, EnumSet<E> b) {
        EnumSet<E> e = EnumSet.copyOf(a);
        e.retainAll(b);
        return e;
    }
}
