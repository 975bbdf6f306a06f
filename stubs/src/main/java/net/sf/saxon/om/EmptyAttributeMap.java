// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

public class EmptyAttributeMap implements AttributeMap {

    private static final EmptyAttributeMap THE_INSTANCE = new EmptyAttributeMap();

    public static EmptyAttributeMap getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator<AttributeInfo> iterator() {
        return Collections.emptyIterator();
    }
}
