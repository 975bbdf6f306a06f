package com.welromex.ee.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.LinkedTreeBuilder;
import net.sf.saxon.type.Type;
import org.junit.jupiter.api.Test;

class PendingUpdateListImplTest {

    private final Configuration config = new Configuration();

    private NodeInfo parse(String xml) throws XPathException {
        LinkedTreeBuilder builder = new LinkedTreeBuilder(new PipelineConfiguration(config));
        Sender.send(new StreamSource(new StringReader(xml)), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    /**
     * Returns the nth node on the axis, counting from 0, cast to a mutable node. The cast holds
     * for linked-tree nodes.
     */
    private static MutableNodeInfo node(NodeInfo parent, int axis, int n) {
        return (MutableNodeInfo) list(parent, axis).get(n);
    }

    /**
     * Writes text as its value, and elements with their attributes in axis order. Nothing is
     * escaped, so the test data must not need escaping.
     */
    private static String show(NodeInfo n) {
        if (n.getNodeKind() == Type.TEXT) {
            return n.getStringValue();
        }
        StringBuilder sb = new StringBuilder();
        boolean elem = n.getNodeKind() == Type.ELEMENT;
        if (elem) {
            sb.append('<').append(n.getDisplayName());
            for (NodeInfo a : list(n, AxisInfo.ATTRIBUTE)) {
                sb.append(' ').append(a.getDisplayName()).append("=\"").append(a.getStringValue()).append('"');
            }
            sb.append('>');
        }
        for (NodeInfo c : list(n, AxisInfo.CHILD)) {
            sb.append(show(c));
        }
        if (elem) {
            sb.append("</").append(n.getDisplayName()).append('>');
        }
        return sb.toString();
    }

    private static java.util.List<NodeInfo> list(NodeInfo n, int axis) {
        java.util.List<NodeInfo> l = new java.util.ArrayList<>();
        var iter = n.iterateAxis(axis, x -> true);
        NodeInfo x;
        // The iterator returns null at the end.
        while ((x = iter.next()) != null) {
            l.add(x);
        }
        return l;
    }

    @Test
    void applyInsertDeleteRenameReplaceValue() throws XPathException {
        NodeInfo doc = parse("<doc><a x='1'>old</a><b/><c>gone</c></doc>");
        MutableNodeInfo top = node(doc, AxisInfo.CHILD, 0);
        MutableNodeInfo a = node(top, AxisInfo.CHILD, 0);
        NodeInfo extra = node(parse("<d>t</d>"), AxisInfo.CHILD, 0);

        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        // The nodes are picked before anything is applied, so index 2 is still c and index 1 is
        // still b.
        pul.add(PendingUpdateListImpl.DELETE, node(top, AxisInfo.CHILD, 2), null, null, null, true);
        pul.add(PendingUpdateListImpl.INSERT_LAST, top, new NodeInfo[]{extra}, null, null, true);
        pul.add(PendingUpdateListImpl.RENAME, node(top, AxisInfo.CHILD, 1), null, new FingerprintedQName("", "", "bb"), null, true);
        pul.add(PendingUpdateListImpl.REPLACE_VALUE, a, null, null, "new", true);
        pul.add(PendingUpdateListImpl.REPLACE_VALUE, node(a, AxisInfo.ATTRIBUTE, 0), null, null, "2", true);
        // Nothing changes until apply, and then every primitive takes effect.
        pul.apply(null, Validation.SKIP);

        // c is deleted, d is appended last, b is renamed to bb, and both a's text and its
        // attribute x are replaced.
        assertEquals("<doc><a x=\"2\">new</a><bb></bb><d>t</d></doc>", show(doc));
    }

    @Test
    void incompatibleUpdatesAreRejected() throws XPathException {
        NodeInfo doc = parse("<doc><a/></doc>");
        MutableNodeInfo a = node(node(doc, AxisInfo.CHILD, 0), AxisInfo.CHILD, 0);
        PendingUpdateListImpl pul = new PendingUpdateListImpl(config);
        // Renaming the same node twice is accepted by add and fails only at apply, with XUDY0015.
        pul.add(PendingUpdateListImpl.RENAME, a, null, new FingerprintedQName("", "", "x"), null, true);
        pul.add(PendingUpdateListImpl.RENAME, a, null, new FingerprintedQName("", "", "y"), null, true);
        assertEquals("XUDY0015", assertThrows(XPathException.class, () -> pul.apply(null, Validation.SKIP)).getErrorCodeLocalPart());

        PendingUpdateListImpl pul2 = new PendingUpdateListImpl(config);
        // Replacing both the value and the content of one element fails at apply with XUDY0017.
        pul2.add(PendingUpdateListImpl.REPLACE_VALUE, a, null, null, "1", true);
        pul2.add(PendingUpdateListImpl.REPLACE_CONTENT, a, null, null, "2", true);
        assertEquals("XUDY0017", assertThrows(XPathException.class, () -> pul2.apply(null, Validation.SKIP)).getErrorCodeLocalPart());
    }
}
