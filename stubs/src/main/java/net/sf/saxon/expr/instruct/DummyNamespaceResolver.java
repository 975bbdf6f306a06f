// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.NamespaceResolver;

import java.util.Arrays;
import java.util.Iterator;

/** A namespace resolver that knows only the xml prefix and the empty default namespace. */
public final class DummyNamespaceResolver implements NamespaceResolver {

    private static final DummyNamespaceResolver THE_INSTANCE = new DummyNamespaceResolver();

    private DummyNamespaceResolver() {
    }

    public static DummyNamespaceResolver getInstance() {
        return THE_INSTANCE;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.isEmpty()) {
            return "";
        } else if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        } else {
            return null;
        }
    }

    public Iterator<String> iteratePrefixes() {
        return Arrays.asList("", "xml").iterator();
    }
}
