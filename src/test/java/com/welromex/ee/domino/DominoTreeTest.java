package com.welromex.ee.domino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DominoTreeTest {

    /**
     * Joins the names of the nodes on an axis with commas; a node without a name shows as # plus
     * its string value, so text "t1" gives "#t1" and the comment gives "#c".
     */
    private static String axis(NodeInfo node, int axis) {
        StringBuilder sb = new StringBuilder();
        AxisIterator iter = node.iterateAxis(axis, AnyNodeTest.getInstance());
        for (NodeInfo n; (n = iter.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : ",")
                    .append(n.getDisplayName().isEmpty() ? "#" + n.getStringValue() : n.getDisplayName());
        }
        return sb.toString();
    }

    /**
     * Namespace awareness is on so prefixed names reach the tree with their URIs; one test below
     * builds its DOM without it.
     */
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Skips n nodes and returns the next, so n counts from 0; null when the axis has n or fewer
     * nodes.
     */
    private static NodeInfo nth(NodeInfo node, int axis, int n) {
        AxisIterator iter = node.iterateAxis(axis, AnyNodeTest.getInstance());
        for (int i = 0; i < n; i++) {
            iter.next();
        }
        return iter.next();
    }

    /** A tree erected over a DOM document is navigated along its axes, in document order (reverse axes in reverse order). */
    @Test
    void navigatesAxesOverDomDocument() throws Exception {
        // r has attributes a and b; its children are x (text t1, then y), the comment c, and z
        // (text t2).
        DominoTree tree = new Erector(parse("<r a='1' b='2'><x>t1<y/></x><!--c--><z>t2</z></r>"), "urn:test", new Configuration()).erect();
        DominoNode root = tree.getRootNode();
        NodeInfo r = root.iterateAxis(AxisInfo.CHILD, AnyNodeTest.getInstance()).next();

        assertEquals("r", axis(root, AxisInfo.CHILD));
        assertEquals("a,b", axis(r, AxisInfo.ATTRIBUTE));
        assertEquals("2", r.getAttributeValue("", "b"));
        // Descendants in document order, each element before its content; attributes are not
        // included.
        assertEquals("x,#t1,y,#c,z,#t2", axis(r, AxisInfo.DESCENDANT));
        // Counting from 0 in the list above, position 2 is y and position 4 is z.
        NodeInfo y = nth(r, AxisInfo.DESCENDANT, 2);
        NodeInfo z = nth(r, AxisInfo.DESCENDANT, 4);
        assertEquals("#t1", axis(y, AxisInfo.PRECEDING_SIBLING));
        assertEquals("#c,z", axis(nth(r, AxisInfo.CHILD, 0), AxisInfo.FOLLOWING_SIBLING));
        // Following starts after y and skips its ancestors x and r: the comment, z and its text.
        assertEquals("#c,z,#t2", axis(y, AxisInfo.FOLLOWING));
        // Nearest ancestor first; the document node has no name, so it shows by its string value
        // t1t2.
        assertEquals("x,r,#t1t2", axis(y, AxisInfo.ANCESTOR));
        // Preceding runs in reverse document order and leaves out the ancestor r: c, then y, t1
        // and x.
        assertEquals("#c,y,#t1,x", axis(z, AxisInfo.PRECEDING));
        // Only text counts in the string value; the comment and the attribute values are left out.
        assertEquals("t1t2", root.getStringValue());
    }

    /** Name tests: all elements of a name from the document node come from the tree's index; an attribute is found by name. */
    @Test
    void nameTestsFindElementsAndAttributes() throws Exception {
        Configuration config = new Configuration();
        DominoTree tree = new Erector(parse("<r><a n='1'/><b><a n='2'/></b></r>"), "urn:test", config).erect();
        NameTest a = new NameTest(Type.ELEMENT, "", "a", config.getNamePool());
        // Searched from the document node, the a nested inside b is found too, after the first in
        // document order.
        AxisIterator iter = tree.getRootNode().iterateAxis(AxisInfo.DESCENDANT, a);
        assertEquals("1", iter.next().getAttributeValue("", "n"));
        NodeInfo second = iter.next();
        assertNull(iter.next());
        assertEquals("2", second.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "n", config.getNamePool())).next().getStringValue());
        // An attribute name that is absent gives an empty iterator, not an error.
        assertNull(second.iterateAxis(AxisInfo.ATTRIBUTE, new NameTest(Type.ATTRIBUTE, "", "m", config.getNamePool())).next());
    }

    /** Attributes of a DOM built without namespace support: two wrappers of one attribute are one node, two attributes stay two. */
    @Test
    void attributeWrappersOfPlainDomAreDeduplicated() throws Exception {
        // Parsed without namespace awareness, so a:x and b:x are plain names with no namespace
        // URI.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<r a:x='1' b:x='2'/>".getBytes(StandardCharsets.UTF_8)));
        DominoTree tree = new Erector(doc, "urn:test", new Configuration()).erect();
        NodeInfo r = nth(tree.getRootNode(), AxisInfo.CHILD, 0);
        Set<NodeInfo> atts = new HashSet<>();
        // Each pass makes fresh wrappers for the same attributes; the set keeps two only if
        // wrappers of one attribute are equal and hash alike.
        for (int pass = 0; pass < 2; pass++) {
            AxisIterator iter = r.iterateAxis(AxisInfo.ATTRIBUTE, AnyNodeTest.getInstance());
            for (NodeInfo a; (a = iter.next()) != null; ) {
                atts.add(a);
            }
        }
        assertEquals(2, atts.size());
    }

    /** Two wrappers of the same element are one member of a hash set. */
    @Test
    void nodeWrappersAreDeduplicated() throws Exception {
        DominoTree tree = new Erector(parse("<r><a/><b/></r>"), "urn:test", new Configuration()).erect();
        NodeInfo r = nth(tree.getRootNode(), AxisInfo.CHILD, 0);
        Set<NodeInfo> nodes = new HashSet<>();
        // Each call walks the axis anew; the set holds one entry only if both results are equal
        // and share a hash code.
        nodes.add(nth(r, AxisInfo.CHILD, 1));
        nodes.add(nth(r, AxisInfo.CHILD, 1));
        assertEquals(1, nodes.size());
    }

    /** An unprefixed attribute of a prefixed element leaves the default namespace in scope. */
    @Test
    void unprefixedAttributeKeepsDefaultNamespace() throws Exception {
        DominoTree tree = new Erector(parse("<r xmlns='urn:d'><p:e xmlns:p='urn:p' a='1'/></r>"), "urn:test", new Configuration()).erect();
        NodeInfo e = nth(nth(tree.getRootNode(), AxisInfo.CHILD, 0), AxisInfo.CHILD, 0);
        // The attribute a has no prefix while its element p:e does; the default namespace urn:d
        // from r must still be in scope.
        assertEquals("urn:d", e.getAllNamespaces().getURI(""));
    }

    /** Without a licence the tree is not built. */
    @Test
    void makeTreeNeedsLicence() throws Exception {
        // A new configuration holds no licence, so makeTree throws instead of building.
        assertThrows(XPathException.class, () -> DominoTree.makeTree(parse("<r/>"), new Configuration(), "urn:test"));
    }
}
