// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;

// The dynamic context for evaluating an XPathExpression: the context item and variable values.
public class XPathDynamicContext {

    private final XPathContextMajor contextObject;

    XPathDynamicContext(XPathContextMajor contextObject) {
        this.contextObject = contextObject;
    }

    public void setContextItem(Item item) throws XPathException {
        contextObject.setCurrentIterator(null);
        if (item != null) {
            contextObject.trackFocus(SingletonIterator.makeIterator(item)).next();
        }
    }

    public void setVariable(XPathVariable variable, Sequence value) {
        contextObject.setLocalVariable(variable.getLocalSlotNumber(), value);
    }

    public XPathContextMajor getXPathContextObject() {
        return contextObject;
    }
}
