// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.event;

import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps track of the path from the root to the current element. */
public class PathMaintainer extends ProxyReceiver {

    private final List<AbsolutePath.PathElement> path = new ArrayList<>();
    private final List<Map<NodeName, Integer>> siblingCounters = new ArrayList<>();

    public PathMaintainer(Receiver next) {
        super(next);
        siblingCounters.add(new HashMap<>());
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        Map<NodeName, Integer> counters = siblingCounters.get(siblingCounters.size() - 1);
        int index = counters.merge(elemName, 1, Integer::sum);
        path.add(new AbsolutePath.PathElement(Type.ELEMENT, elemName, index));
        siblingCounters.add(new HashMap<>());
        super.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        super.endElement();
        siblingCounters.remove(siblingCounters.size() - 1);
        path.remove(path.size() - 1);
    }

    public AbsolutePath getAbsolutePath() {
        return new AbsolutePath(new ArrayList<>(path));
    }
}
