// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import java.util.Properties;

/** xsl:result-document. */
public abstract class ResultDocument extends Instruction implements net.sf.saxon.expr.ContextOriginator {

    public abstract Expression getHref();

    public abstract Expression getContentExpression();

    /** True if the result document may be written in another thread. */
    public abstract boolean isAsynchronous();

    /** Writes the result document with the given content. */
    public abstract void processInstruction(Expression content, XPathContextMajor context) throws XPathException;

    /** Opens the destination; the caller writes the content to the returned outputter and closes it. */
    public abstract Outputter processLeft(XPathContext context) throws XPathException;

    /**
     * Adds the serialization parameters held as attributes of an xsl:output element to props:
     * a name in no namespace as it is, any other as {uri}local.
     */
    public static void processXslOutputElement(NodeInfo element, Properties props, XPathContext context)
            throws XPathException {
        // Saxon validates each value and resolves prefixed QName values; this stub stores every
        // trimmed value unchecked.
        AxisIterator atts = element.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att;
        while ((att = atts.next()) != null) {
            String uri = att.getURI();
            String key = uri.isEmpty() ? att.getLocalPart() : "{" + uri + "}" + att.getLocalPart();
            props.setProperty(key, att.getStringValue().trim());
        }
    }

    @Override
    public String getStreamerName() {
        return "ResultDocument";
    }
}
