// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public class AbsolutePath {

    private final List<PathElement> path;

    public AbsolutePath(List<PathElement> path) {
        this.path = new ArrayList<>(path);
    }

    public void appendAttributeName(NodeName attributeName) {
        path.add(new PathElement(2, attributeName, 1));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (PathElement pe : path) {
            sb.append('/');
            if (pe.nodeKind == 2) {
                sb.append('@').append(pe.name.getDisplayName());
            } else if (pe.name != null) {
                sb.append(pe.name.getDisplayName()).append('[').append(pe.index).append(']');
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    public static class PathElement {
        private final int nodeKind;
        private final NodeName name;
        private final int index;

        public PathElement(int nodeKind, NodeName name, int index) {
            this.nodeKind = nodeKind;
            this.name = name;
            this.index = index;
        }
    }
}
