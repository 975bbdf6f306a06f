// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/** xsl:copy: a shallow copy of the context item, with the given content. */
public abstract class Copy extends ElementCreator {

    protected Copy(Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
    }

    /** The base URI of the copy of a node. */
    public abstract String getNewBaseURI(XPathContext context, NodeInfo copiedNode);

    /** Write the namespaces of the copied element node to the output. */
    public abstract void outputNamespaceNodes(Outputter out, NodeName nodeName, NodeInfo copiedNode) throws XPathException;

    /** Copy a given item (rather than the context item), returning any tail call left to do. */
    public abstract TailCall processLeavingTail(Outputter output, XPathContext context, Item item) throws XPathException;

    @Override
    public String getStreamerName() {
        return "Copy";
    }
}
