// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaType;

/** element(*, T) or attribute(*, T): matches nodes of one kind whose type annotation is T or derived from T. */
public class ContentTypeTest extends NodeTest {

    private final int kind;
    private final SchemaType schemaType;
    private final Configuration config;
    private final boolean nillable;

    public ContentTypeTest(int nodeKind, SchemaType schemaType, Configuration config, boolean nillable) {
        this.kind = nodeKind;
        this.schemaType = schemaType;
        this.config = config;
        this.nillable = nillable;
    }

    @Override
    public SchemaType getContentType() {
        return schemaType;
    }

    @Override
    public boolean isNillable() {
        return nillable;
    }

    @Override
    public boolean test(NodeInfo node) {
        // This stub never checks the nillable flag, whereas the engine also rejects nilled nodes
        // unless the test is nillable.
        if (node.getNodeKind() != kind) {
            return false;
        }
        SchemaType t = node.getSchemaType();
        while (t != null) {
            if (t.isSameType(schemaType)) {
                return true;
            }
            t = t.getBaseType();
        }
        return false;
    }

    @Override
    public int getPrimitiveType() {
        return kind;
    }

    @Override
    public net.sf.saxon.type.UType getUType() {
        return NodeKindTest.makeNodeKindTest(kind).getUType();
    }
}
