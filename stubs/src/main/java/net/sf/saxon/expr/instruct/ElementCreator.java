// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.SchemaType;

/** An instruction that creates an element node. */
public abstract class ElementCreator extends ParentNodeConstructor {

    protected ElementCreator(Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
    }

    /** False for inherit-namespaces="no": the children do not inherit this element's namespaces. */
    public abstract boolean isBequeathNamespacesToChildren();

    /** False if the element does not inherit the namespaces of its parent. */
    public abstract boolean isInheritNamespacesFromParent();

    @Override
    public String getStreamerName() {
        return "ElementCreator";
    }
}
