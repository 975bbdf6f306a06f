// Stand-in helper: the attribute map that AttributeMap.put builds, holding its attributes in a list.
package net.sf.saxon.om;

import java.util.Iterator;
import java.util.List;

class ListAttributeMap implements AttributeMap {

    private final List<AttributeInfo> list;

    ListAttributeMap(List<AttributeInfo> list) {
        this.list = list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Iterator<AttributeInfo> iterator() {
        return list.iterator();
    }
}
