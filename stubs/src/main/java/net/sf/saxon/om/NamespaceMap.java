// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NamespaceMap implements NamespaceResolver, Iterable<NamespaceBinding> {

    private static final NamespaceMap EMPTY_MAP = new NamespaceMap(new TreeMap<>());

    private final TreeMap<String, String> bindings;

    private NamespaceMap(TreeMap<String, String> bindings) {
        this.bindings = bindings;
    }

    public static NamespaceMap emptyMap() {
        return EMPTY_MAP;
    }

    public static NamespaceMap fromNamespaceResolver(NamespaceResolver resolver) {
        TreeMap<String, String> map = new TreeMap<>();
        Iterator<String> prefixes = resolver.iteratePrefixes();
        while (prefixes.hasNext()) {
            String p = prefixes.next();
            if (!p.equals("xml")) {
                String uri = resolver.getURIForPrefix(p, true);
                if (uri != null && !uri.isEmpty()) {
                    map.put(p, uri);
                }
            }
        }
        return new NamespaceMap(map);
    }

    public NamespaceMap put(String prefix, String uri) {
        TreeMap<String, String> map = new TreeMap<>(bindings);
        if (uri.isEmpty()) {
            map.remove(prefix);
        } else {
            map.put(prefix, uri);
        }
        return new NamespaceMap(map);
    }

    public String getURI(String prefix) {
        return prefix.equals("xml") ? NamespaceBinding.XML.getURI() : bindings.get(prefix);
    }

    public int size() {
        return bindings.size();
    }

    public boolean isEmpty() {
        return bindings.isEmpty();
    }

    @Override
    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.isEmpty() && !useDefault) {
            return "";
        }
        String uri = getURI(prefix);
        return uri == null && prefix.isEmpty() ? "" : uri;
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        List<String> prefixes = new ArrayList<>(bindings.keySet());
        prefixes.add("xml");
        return prefixes.iterator();
    }

    @Override
    public Iterator<NamespaceBinding> iterator() {
        List<NamespaceBinding> list = new ArrayList<>();
        for (Map.Entry<String, String> e : bindings.entrySet()) {
            list.add(new NamespaceBinding(e.getKey(), e.getValue()));
        }
        return list.iterator();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespaceMap && bindings.equals(((NamespaceMap) other).bindings);
    }

    @Override
    public int hashCode() {
        return bindings.hashCode();
    }
}
