// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

/** A literal result element: an element whose name is known statically. */
public abstract class FixedElement extends ElementCreator {

    private final NodeName elementName;

    protected FixedElement(NodeName elementName, Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
        this.elementName = elementName;
    }

    public NodeName getElementName() {
        return elementName;
    }

    /** The namespace bindings written on the element. */
    public abstract NamespaceMap getActiveNamespaces();
}
