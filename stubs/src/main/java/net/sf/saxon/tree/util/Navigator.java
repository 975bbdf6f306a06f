// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.tree.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.tree.iter.SingleNodeIterator;
import net.sf.saxon.type.Type;

/**
 * Navigation helpers that work on any NodeInfo, using only its parent, child and attribute axes.
 */
public final class Navigator {

    private Navigator() {
    }

    private static final Predicate<NodeInfo> ANY = n -> true;

    // ---- members used by the project ----

    public static String getBaseURI(NodeInfo node) {
        int kind = node.getNodeKind();
        if (kind == Type.DOCUMENT) {
            return node.getSystemId();
        }
        NodeInfo parent = node.getParent();
        if (kind != Type.ELEMENT) {
            return parent == null ? node.getSystemId() : parent.getBaseURI();
        }
        String xmlBase = node.getAttributeValue("http://www.w3.org/XML/1998/namespace", "base");
        String parentBase = parent == null ? node.getSystemId() : parent.getBaseURI();
        if (xmlBase == null) {
            return parentBase;
        }
        try {
            URI u = new URI(xmlBase.trim());
            if (!u.isAbsolute() && parentBase != null) {
                u = new URI(parentBase).resolve(u);
            }
            return u.toString();
        } catch (URISyntaxException e) {
            return xmlBase;
        }
    }

    /**
     * The position of the node among its siblings of the same kind and name (1-based).
     */
    public static int getNumberSimple(NodeInfo node, XPathContext context) {
        NodeInfo parent = node.getParent();
        if (parent == null) {
            return 1;
        }
        int n = 1;
        for (NodeInfo s : children(parent)) {
            if (s.equals(node)) {
                return n;
            }
            if (s.getNodeKind() == node.getNodeKind()
                    && s.getLocalPart().equals(node.getLocalPart())
                    && s.getURI().equals(node.getURI())) {
                n++;
            }
        }
        return n;
    }

    public static String getPath(NodeInfo node) {
        if (node == null) {
            return "";
        }
        NodeInfo parent = node.getParent();
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                return "/";
            case Type.ELEMENT: {
                String step = node.getDisplayName() + "[" + getNumberSimple(node, null) + "]";
                if (parent == null) {
                    return step;
                }
                String pre = getPath(parent);
                return pre.equals("/") ? "/" + step : pre + "/" + step;
            }
            case Type.ATTRIBUTE:
                return getPath(parent) + "/@" + node.getDisplayName();
            case Type.TEXT:
                return getPath(parent) + "/text()[" + getNumberSimple(node, null) + "]";
            case Type.COMMENT:
                return getPath(parent) + "/comment()[" + getNumberSimple(node, null) + "]";
            case Type.PROCESSING_INSTRUCTION:
                return getPath(parent) + "/processing-instruction()[" + getNumberSimple(node, null) + "]";
            case Type.NAMESPACE:
                return getPath(parent) + "/namespace::" + (node.getLocalPart().isEmpty() ? "*" : node.getLocalPart());
            default:
                return "";
        }
    }

    public static AbsolutePath getAbsolutePath(NodeInfo node) {
        List<AbsolutePath.PathElement> path = new ArrayList<>();
        for (NodeInfo n = node; n != null; n = n.getParent()) {
            if (n.getNodeKind() != Type.DOCUMENT) {
                path.add(0, new AbsolutePath.PathElement(n.getNodeKind(), NameOfNode.makeName(n), getNumberSimple(n, null)));
            }
        }
        return new AbsolutePath(path);
    }

    public static boolean isAncestorOrSelf(NodeInfo a, NodeInfo d) {
        NodeInfo n = d;
        while (n != null) {
            if (n.equals(a)) {
                return true;
            }
            n = n.getParent();
        }
        return false;
    }

    public static AxisIterator filteredSingleton(NodeInfo node, Predicate<? super NodeInfo> test) {
        if (node != null && test.test(node)) {
            return SingleNodeIterator.makeIterator(node);
        }
        return EmptyIterator.ofNodes();
    }

    /**
     * Passes on the nodes of a base iterator that satisfy a test.
     */
    public static class AxisFilter implements AxisIterator {
        private final AxisIterator base;
        private final Predicate<? super NodeInfo> test;

        public AxisFilter(AxisIterator base, Predicate<? super NodeInfo> test) {
            this.base = base;
            this.test = test;
        }

        @Override
        public NodeInfo next() {
            NodeInfo n;
            while ((n = base.next()) != null) {
                if (test.test(n)) {
                    return n;
                }
            }
            return null;
        }

        @Override
        public void close() {
            base.close();
        }
    }

    /**
     * The following axis of a node, in document order.
     */
    public static class FollowingEnumeration extends ListIterator.OfNodes {
        /**
         * The whole axis is built as a list at construction, while Saxon's enumeration walks the
         * tree lazily.
         */
        public FollowingEnumeration(NodeInfo start) {
            super(following(start));
        }
    }

    /**
     * The preceding axis of a node in reverse document order, optionally with its ancestors.
     */
    public static class PrecedingEnumeration extends ListIterator.OfNodes {
        /**
         * The whole axis is built as a list at construction, while Saxon's enumeration walks the
         * tree lazily.
         */
        public PrecedingEnumeration(NodeInfo start, boolean includeAncestors) {
            super(preceding(start, includeAncestors));
        }
    }

    // ---- helpers for the stand-in's own node classes ----

    /**
     * Iterate any axis other than child and attribute, which the node itself supplies.
     */
    public static AxisIterator iterateAxis(NodeInfo node, int axis, Predicate<? super NodeInfo> test) {
        List<NodeInfo> list;
        switch (axis) {
            case AxisInfo.ANCESTOR:
                list = ancestors(node, false);
                break;
            case AxisInfo.ANCESTOR_OR_SELF:
                list = ancestors(node, true);
                break;
            case AxisInfo.ATTRIBUTE:
                list = list(node.iterateAxis(AxisInfo.ATTRIBUTE, ANY));
                break;
            case AxisInfo.CHILD:
                list = children(node);
                break;
            case AxisInfo.DESCENDANT:
                list = new ArrayList<>();
                addDescendants(node, list);
                break;
            case AxisInfo.DESCENDANT_OR_SELF:
                list = new ArrayList<>();
                list.add(node);
                addDescendants(node, list);
                break;
            case AxisInfo.FOLLOWING:
                list = following(node);
                break;
            case AxisInfo.FOLLOWING_SIBLING:
                list = siblings(node, true);
                break;
            case AxisInfo.NAMESPACE:
                if (node.getNodeKind() != Type.ELEMENT) {
                    return EmptyIterator.ofNodes();
                }
                return NamespaceNode.makeIterator(node, test);
            case AxisInfo.PARENT:
                return filteredSingleton(node.getParent(), test);
            case AxisInfo.PRECEDING:
                list = preceding(node, false);
                break;
            case AxisInfo.PRECEDING_OR_ANCESTOR:
                list = preceding(node, true);
                break;
            case AxisInfo.PRECEDING_SIBLING:
                list = siblings(node, false);
                break;
            case AxisInfo.SELF:
                return filteredSingleton(node, test);
            default:
                throw new IllegalArgumentException("Unknown axis number " + axis);
        }
        return new AxisFilter(new ListIterator.OfNodes(list), test);
    }

    /**
     * Compare two nodes in document order: negative, zero or positive.
     */
    public static int compareOrder(NodeInfo a, NodeInfo b) {
        if (a.equals(b)) {
            return 0;
        }
        List<NodeInfo> pa = ancestors(a, true);
        List<NodeInfo> pb = ancestors(b, true);
        Collections.reverse(pa);
        Collections.reverse(pb);
        // Nodes in different trees are ordered here by identity hash codes, while Saxon orders
        // them by document number.
        if (!pa.get(0).equals(pb.get(0))) {
            int c = Long.compare(System.identityHashCode(pa.get(0).getTreeInfo()),
                                 System.identityHashCode(pb.get(0).getTreeInfo()));
            return c != 0 ? c : Long.compare(System.identityHashCode(pa.get(0)), System.identityHashCode(pb.get(0)));
        }
        int i = 1;
        while (i < pa.size() && i < pb.size() && pa.get(i).equals(pb.get(i))) {
            i++;
        }
        if (i == pa.size()) {
            return -1; // a is an ancestor of b
        }
        if (i == pb.size()) {
            return +1; // b is an ancestor of a
        }
        NodeInfo x = pa.get(i);
        NodeInfo y = pb.get(i);
        return Integer.compare(rank(x), rank(y));
    }

    /**
     * The string value of an element or document node: its descendant text nodes, concatenated.
     */
    public static CharSequence getStringValue(NodeInfo node) {
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.C64);
        List<NodeInfo> desc = new ArrayList<>();
        addDescendants(node, desc);
        for (NodeInfo d : desc) {
            if (d.getNodeKind() == Type.TEXT) {
                sb.append(d.getStringValueCS());
            }
        }
        return sb;
    }

    private static List<NodeInfo> children(NodeInfo node) {
        return list(node.iterateAxis(AxisInfo.CHILD, ANY));
    }

    private static List<NodeInfo> list(AxisIterator iter) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo n;
        while ((n = iter.next()) != null) {
            list.add(n);
        }
        return list;
    }

    /** Position among the parent's namespaces, attributes and children, in that order. */
    private static int rank(NodeInfo x) {
        NodeInfo parent = x.getParent();
        int r = 0;
        for (NodeInfo n : list(parent.iterateAxis(AxisInfo.NAMESPACE, ANY))) {
            if (n.equals(x)) {
                return r;
            }
            r++;
        }
        for (NodeInfo n : list(parent.iterateAxis(AxisInfo.ATTRIBUTE, ANY))) {
            if (n.equals(x)) {
                return r;
            }
            r++;
        }
        for (NodeInfo n : children(parent)) {
            if (n.equals(x)) {
                return r;
            }
            r++;
        }
        return r;
    }

    private static List<NodeInfo> ancestors(NodeInfo node, boolean self) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo n = self ? node : node.getParent();
        while (n != null) {
            list.add(n);
            n = n.getParent();
        }
        return list;
    }

    private static void addDescendants(NodeInfo node, List<NodeInfo> list) {
        if (!node.hasChildNodes()) {
            return;
        }
        for (NodeInfo c : children(node)) {
            list.add(c);
            addDescendants(c, list);
        }
    }

    private static boolean isAttributeOrNamespace(NodeInfo node) {
        int kind = node.getNodeKind();
        return kind == Type.ATTRIBUTE || kind == Type.NAMESPACE;
    }

    private static List<NodeInfo> siblings(NodeInfo node, boolean following) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo parent = node.getParent();
        if (parent == null || isAttributeOrNamespace(node)) {
            return list;
        }
        List<NodeInfo> all = children(parent);
        int pos = all.indexOf(node);
        if (following) {
            list.addAll(all.subList(pos + 1, all.size()));
        } else {
            for (int i = pos - 1; i >= 0; i--) {
                list.add(all.get(i));
            }
        }
        return list;
    }

    private static List<NodeInfo> following(NodeInfo start) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo n = start;
        if (isAttributeOrNamespace(start)) {
            n = start.getParent();
            if (n == null) {
                return list;
            }
            addDescendants(n, list);
        }
        while (n != null) {
            for (NodeInfo s : siblings(n, true)) {
                list.add(s);
                addDescendants(s, list);
            }
            n = n.getParent();
        }
        return list;
    }

    private static List<NodeInfo> preceding(NodeInfo start, boolean includeAncestors) {
        List<NodeInfo> list = new ArrayList<>();
        NodeInfo n = start;
        if (isAttributeOrNamespace(start)) {
            n = start.getParent();
            if (n == null) {
                return list;
            }
            if (includeAncestors) {
                list.add(n);
            }
        }
        while (n != null) {
            for (NodeInfo s : siblings(n, false)) {
                List<NodeInfo> sub = new ArrayList<>();
                sub.add(s);
                addDescendants(s, sub);
                Collections.reverse(sub);
                list.addAll(sub);
            }
            n = n.getParent();
            if (n != null && includeAncestors) {
                list.add(n);
            }
        }
        return list;
    }
}
