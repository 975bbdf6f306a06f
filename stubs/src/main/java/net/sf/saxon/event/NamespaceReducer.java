// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/** Passes events on, keeping the in-scope namespaces of the current element so that prefixes can be resolved. */
public class NamespaceReducer extends ProxyReceiver implements NamespaceResolver {

    private final Deque<NamespaceMap> stack = new ArrayDeque<>();

    public NamespaceReducer(Receiver next) {
        super(next);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        stack.push(namespaces);
        // Namespaces go on unchanged here, while Saxon's class drops declarations already in scope
        // and adds any binding the names need.
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        stack.pop();
        super.endElement();
    }

    private NamespaceMap current() {
        return stack.isEmpty() ? NamespaceMap.emptyMap() : stack.peek();
    }

    @Override
    public String getURIForPrefix(String prefix, boolean useDefault) {
        return current().getURIForPrefix(prefix, useDefault);
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        return current().iteratePrefixes();
    }
}
