// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/** A literal result element: an element whose name is known statically. */
public class FixedElement extends ElementCreator {

    private final NodeName elementName;
    private final NamespaceMap activeNamespaces;

    public FixedElement(NodeName elementName, NamespaceMap activeNamespaces, Expression content, int validation, SchemaType schemaType) {
        super(content, validation, schemaType);
        this.elementName = elementName;
        this.activeNamespaces = activeNamespaces;
    }

    public NodeName getElementName() {
        return elementName;
    }

    /** The namespace bindings written on the element. */
    public NamespaceMap getActiveNamespaces() {
        return activeNamespaces;
    }

    /**
     * Fixed at true in this stub, unlike Saxon, where this flag is set from the instruction and is
     * false for inherit-namespaces="no".
     */
    @Override
    public boolean isBequeathNamespacesToChildren() {
        return true;
    }

    @Override
    public boolean isInheritNamespacesFromParent() {
        return true;
    }

    /** Writes the start tag and namespaces, the content, then the end tag, through the element validator if any. */
    @Override
    public TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException {
        Outputter out = output;
        if (!isPreservingTypes()) {
            ParseOptions options = new ParseOptions(getValidationOptions());
            options.setTopLevelElement(elementName.getStructuredQName());
            Receiver val = context.getConfiguration().getElementValidator(output, options, getLocation());
            if (val != output) {
                out = new ComplexContentOutputter(val);
            }
        }
        out.startElement(elementName, Untyped.getInstance(), getLocation(), 0);
        for (NamespaceBinding ns : activeNamespaces) {
            out.namespace(ns.getPrefix(), ns.getURI(), 0);
        }
        getContentExpression().process(out, context);
        out.endElement();
        return null;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        FixedElement e = new FixedElement(elementName, activeNamespaces, getContentExpression().copy(rebindings),
                validation, schemaType);
        e.setLocation(getLocation());
        e.setRetainedStaticContext(getRetainedStaticContext());
        return e;
    }

    @Override
    public String getExpressionName() {
        return "element";
    }
}
