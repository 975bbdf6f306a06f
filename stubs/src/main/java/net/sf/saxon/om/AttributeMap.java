// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    static AttributeMap fromList(List<AttributeInfo> list) {
        AttributeMap map = EmptyAttributeMap.getInstance();
        for (AttributeInfo att : list) {
            map = map.put(att);
        }
        return map;
    }

    int size();

    default AttributeInfo get(NodeName name) {
        for (AttributeInfo att : this) {
            if (att.getNodeName().equals(name)) {
                return att;
            }
        }
        return null;
    }

    default AttributeInfo get(String uri, String local) {
        for (AttributeInfo att : this) {
            NodeName name = att.getNodeName();
            if (name.getLocalPart().equals(local) && name.hasURI(uri)) {
                return att;
            }
        }
        return null;
    }

    default String getValue(String uri, String local) {
        AttributeInfo att = get(uri, local);
        return att == null ? null : att.getValue();
    }

    default AttributeMap put(AttributeInfo att) {
        List<AttributeInfo> list = new ArrayList<>();
        for (AttributeInfo a : this) {
            if (!a.getNodeName().equals(att.getNodeName())) {
                list.add(a);
            }
        }
        list.add(att);
        return new ListAttributeMap(list);
    }

    default AttributeMap apply(java.util.function.Function<AttributeInfo, AttributeInfo> mapper) {
        List<AttributeInfo> list = new ArrayList<>();
        for (AttributeInfo a : this) {
            list.add(mapper.apply(a));
        }
        return new ListAttributeMap(list);
    }
}
