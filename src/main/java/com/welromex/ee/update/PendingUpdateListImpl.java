package com.welromex.ee.update;

import com.welromex.ee.validate.InSituValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * The pending update list of XQuery Update: the update primitives collected while the updating
 * expressions are evaluated. When the list is applied, the primitives are checked for compatibility
 * and then applied to the (mutable) trees in the order that the specification lays down: first
 * inserts into a node, attribute inserts, value replacements and renames; then the other inserts;
 * then node replacements; then replacements of element content; and last, deletions. The trees that
 * were updated are then revalidated if the revalidation mode asks for it.
 */

public class PendingUpdateListImpl implements PendingUpdateList {

    // Kinds of update primitive; the tens digit gives the stage in which a primitive is applied
    static final int INSERT_INTO = 10;
    static final int INSERT_ATTRIBUTES = 11;
    static final int REPLACE_VALUE = 12;
    static final int RENAME = 13;
    /**
     * INSERT_INTO and INSERT_LAST both append children. They differ only in stage, so into-inserts
     * are done before as-last inserts.
     */
    static final int INSERT_BEFORE = 20;
    static final int INSERT_AFTER = 21;
    static final int INSERT_FIRST = 22;
    static final int INSERT_LAST = 23;
    static final int REPLACE_NODE = 30;
    static final int REPLACE_CONTENT = 40;
    static final int DELETE = 50;

    private final Configuration config;
    /**
     * Primitives are kept in the order added, and within a stage they are applied in that order.
     */
    private final List<Primitive> primitives = new ArrayList<>();

    /**
     * Only the fields a kind needs are set. content is used for inserts and node replacement, name
     * for rename, and value for value replacement. The others stay null.
     */
    private static class Primitive {
        int kind;
        MutableNodeInfo target;
        NodeInfo[] content;
        NodeName name;
        String value;
        boolean inherit;
    }

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    Configuration getConfiguration() {
        return config;
    }

    /**
     * Add an update primitive to the list
     */

    void add(int kind, MutableNodeInfo target, NodeInfo[] content, NodeName name, String value, boolean inherit) {
        Primitive p = new Primitive();
        p.kind = kind;
        p.target = target;
        p.content = content;
        p.name = name;
        p.value = value;
        p.inherit = inherit;
        primitives.add(p);
    }

    /**
     * Get the roots of the trees that the primitives update
     *
     * @return the root nodes
     */

    Set<NodeInfo> getAffectedTrees() {
        // A tree updated by several primitives appears once, in the order it was first touched.
        Set<NodeInfo> roots = new LinkedHashSet<>();
        for (Primitive p : primitives) {
            roots.add(p.target.getRoot());
        }
        return roots;
    }

    /**
     * Apply the pending updates
     *
     * @param context        the dynamic context
     * @param validationMode the revalidation mode: strict or lax revalidates the updated trees
     * @throws XPathException if the updates are incompatible, or if an update or revalidation fails
     */

    public void apply(XPathContext context, int validationMode) throws XPathException {
        checkCompatibility();
        // Roots are collected before any change, while every target is still attached. After a
        // delete or replace, a target may no longer reach its tree's root.
        Set<NodeInfo> roots = getAffectedTrees();
        // The stage is kind / 10. For example, RENAME (13) runs in stage 1 and DELETE (50) in
        // stage 5, so each defined kind is applied exactly once.
        for (int stage = 1; stage <= 5; stage++) {
            for (Primitive p : primitives) {
                if (p.kind / 10 == stage) {
                    applyPrimitive(p);
                }
            }
        }
        // The list is emptied only after every primitive succeeds; if one throws, the primitives
        // stay queued.
        primitives.clear();
        // Any other mode leaves the updated trees as they are.
        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            for (NodeInfo root : roots) {
                new InSituValidator((MutableNodeInfo) root, validationMode).validate();
            }
        }
    }

    /**
     * Only renames, node replacements and value replacements can conflict; inserts and deletes may
     * target the same node any number of times. REPLACE_VALUE and REPLACE_CONTENT share one set,
     * so a second value replacement on the same node fails with XUDY0017.
     */
    private void checkCompatibility() throws XPathException {
        Set<NodeInfo> renamed = new HashSet<>();
        Set<NodeInfo> replaced = new HashSet<>();
        Set<NodeInfo> revalued = new HashSet<>();
        for (Primitive p : primitives) {
            if (p.kind == RENAME && !renamed.add(p.target)) {
                throw new XPathException("The same node is renamed more than once", "XUDY0015");
            } else if (p.kind == REPLACE_NODE && !replaced.add(p.target)) {
                throw new XPathException("The same node is replaced more than once", "XUDY0016");
            } else if ((p.kind == REPLACE_VALUE || p.kind == REPLACE_CONTENT) && !revalued.add(p.target)) {
                throw new XPathException("The value of the same node is replaced more than once", "XUDY0017");
            }
        }
    }

    /**
     * Each case runs only in the stage that apply selects for it.
     */
    private void applyPrimitive(Primitive p) {
        MutableNodeInfo target = p.target;
        switch (p.kind) {
            case INSERT_INTO:
            case INSERT_LAST:
                target.insertChildren(p.content, false, p.inherit);
                break;
            case INSERT_FIRST:
                target.insertChildren(p.content, true, p.inherit);
                break;
            case INSERT_ATTRIBUTES:
                // Each attribute is added by name and string value as untypedAtomic; the source
                // attribute's type annotation is not carried over.
                for (NodeInfo att : p.content) {
                    target.addAttribute(NameOfNode.makeName(att), BuiltInAtomicType.UNTYPED_ATOMIC, att.getStringValueCS(), ReceiverOption.NONE);
                }
                break;
            case INSERT_BEFORE:
            case INSERT_AFTER:
                // true places the content before the target, false after it.
                target.insertSiblings(p.content, p.kind == INSERT_BEFORE, p.inherit);
                break;
            case REPLACE_NODE:
                target.replace(p.content, p.inherit);
                break;
            case REPLACE_VALUE:
            case REPLACE_CONTENT:
                // For an element this is the content replacement; other node kinds get a new
                // string value.
                target.replaceStringValue(p.value);
                break;
            case RENAME:
                target.rename(p.name);
                break;
            default:
                // DELETE is the one defined kind without a case of its own.
                target.delete();
                break;
        }
    }

    /**
     * Evaluate the target of an updating expression, which must be a single node in a mutable tree
     *
     * @param exp     the target expression
     * @param context the dynamic context
     * @param code    the error code if the target is not a single node
     * @return the target node
     * @throws XPathException if the target is not a single node, or is not updatable
     */

    static MutableNodeInfo singleTarget(Expression exp, XPathContext context, String code) throws XPathException {
        // At most two items are read. An empty sequence, an atomic first item, or any second item
        // all fail with the given code.
        SequenceIterator iter = exp.iterate(context);
        Item first = iter.next();
        if (!(first instanceof NodeInfo) || iter.next() != null) {
            throw new XPathException("The target of an updating expression must be a single node", code);
        }
        return mutable((NodeInfo) first);
    }

    static MutableNodeInfo mutable(NodeInfo node) throws XPathException {
        if (!(node instanceof MutableNodeInfo)) {
            // This failure carries no error code.
            throw new XPathException("The target node of an update is not in an updatable tree");
        }
        return (MutableNodeInfo) node;
    }

    /**
     * Evaluate the content of an insert or replace: document nodes are replaced by their children,
     * and each run of adjacent atomic values becomes one text node, the values separated by spaces
     *
     * @param exp     the content expression
     * @param context the dynamic context
     * @return the content nodes
     * @throws XPathException if evaluation fails
     */

    static NodeInfo[] content(Expression exp, XPathContext context) throws XPathException {
        // Example: (1, 2, <a/>, 3) gives a text node "1 2", the element a, and a text node "3". An
        // empty sequence gives an empty array.
        List<NodeInfo> list = new ArrayList<>();
        StringBuilder text = null;
        SequenceIterator iter = exp.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof AtomicValue) {
                // The first value of a run starts a new buffer; each later value is preceded by a
                // space.
                text = text == null ? new StringBuilder() : text.append(' ');
                text.append(item.getStringValueCS());
                continue;
            }
            // A node ends the current run of atomic values.
            if (text != null) {
                list.add(makeText(context.getConfiguration(), text));
                text = null;
            }
            NodeInfo node = (NodeInfo) item;
            if (node.getNodeKind() == Type.DOCUMENT) {
                // A document node contributes its children, not itself.
                AxisIterator kids = node.iterateAxis(AxisInfo.CHILD, n -> true);
                NodeInfo kid;
                while ((kid = kids.next()) != null) {
                    list.add(kid);
                }
            } else {
                list.add(node);
            }
        }
        if (text != null) {
            list.add(makeText(context.getConfiguration(), text));
        }
        return list.toArray(new NodeInfo[0]);
    }

    private static NodeInfo makeText(Configuration config, CharSequence value) {
        // The text node is created without a parent.
        Orphan text = new Orphan(config);
        text.setNodeKind(Type.TEXT);
        text.setStringValue(value.toString());
        return text;
    }

    /**
     * Count the attribute nodes at the start of some content, checking that no attribute follows
     * a node of another kind
     *
     * @param content the content nodes
     * @param code    the error code if an attribute follows another node
     * @return the number of attributes
     * @throws XPathException if an attribute follows a node of another kind
     */

    static int countAttributes(NodeInfo[] content, String code) throws XPathException {
        int count = 0;
        // Empty content gives 0, [@a, @b, <x/>] gives 2, and [<x/>, @a] fails.
        while (count < content.length && content[count].getNodeKind() == Type.ATTRIBUTE) {
            count++;
        }
        for (int i = count; i < content.length; i++) {
            if (content[i].getNodeKind() == Type.ATTRIBUTE) {
                throw new XPathException("Attribute nodes must come before any other nodes", code);
            }
        }
        return count;
    }

    /**
     * The string value of the atomized value of an expression, the values separated by spaces
     */

    static String stringValue(Expression exp, XPathContext context) throws XPathException {
        // Each item is atomized and every value is separated by a space, so (1, "a b") gives "1 a
        // b". An empty sequence gives the empty string.
        StringBuilder sb = new StringBuilder();
        SequenceIterator iter = exp.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            for (AtomicValue val : item.atomize()) {
                // The check is on the built length, so no space precedes the first value written.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(val.getStringValueCS());
            }
        }
        return sb.toString();
    }
}
