// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;

import java.util.function.Predicate;

/** A test applied to a node: its kind, its name, or its type. */
public abstract class NodeTest implements ItemType, Predicate<NodeInfo> {

    @Override
    public abstract boolean test(NodeInfo node);

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        return item instanceof NodeInfo && test((NodeInfo) item);
    }

    @Override
    public ItemType getPrimitiveItemType() {
        return this;
    }

    /** The node kind that this test selects; 0 (node()) when it selects more than one kind. */
    @Override
    public int getPrimitiveType() {
        return 0;
    }

    /** The type of the atomized value of a matching node: untyped unless a content type says more. */
    @Override
    public AtomicType getAtomizedItemType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    @Override
    public UType getUType() {
        return UType.ANY_NODE;
    }

    /** The type annotation that matching nodes must have: any type, unless the test says otherwise. */
    public SchemaType getContentType() {
        return AnyType.getInstance();
    }

    public boolean isNillable() {
        return true;
    }

    public int getFingerprint() {
        return -1;
    }
}
