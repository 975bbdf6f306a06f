// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.Iterator;

public interface NamespaceResolver {

    String getURIForPrefix(String prefix, boolean useDefault);

    Iterator<String> iteratePrefixes();
}
