// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

// A compiled XPath expression, ready for evaluation against an XPathDynamicContext.
public class XPathExpression {

    private final StaticContext env;
    private final Expression expression;
    private final Executable executable;
    private SlotManager stackFrameMap = SlotManager.EMPTY;
    private Iterable<XPathVariable> variables = java.util.Collections.emptyList();

    public XPathExpression(StaticContext env, Expression exp, Executable exec) {
        this.env = env;
        this.expression = exp;
        this.executable = exec;
    }

    // The stack frame for the declared variables (their slots, in order).
    void setStackFrameMap(SlotManager map, Iterable<XPathVariable> variables) {
        this.stackFrameMap = map;
        this.variables = variables;
    }

    public XPathDynamicContext createDynamicContext() throws XPathException {
        return createDynamicContext(new Controller(env.getConfiguration()), null);
    }

    // A dynamic context with the given context item (may be null); declared variables start
    // with their default values.
    public XPathDynamicContext createDynamicContext(Controller controller, Item contextItem) throws XPathException {
        XPathContextMajor context = new XPathContextMajor(controller);
        context.openStackFrame(stackFrameMap);
        XPathDynamicContext dc = new XPathDynamicContext(context);
        for (XPathVariable v : variables) {
            if (v.getDefaultValue() != null) {
                dc.setVariable(v, v.getDefaultValue());
            }
        }
        dc.setContextItem(contextItem);
        return dc;
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        return expression.iterate(context.getXPathContextObject());
    }

    public Item evaluateSingle(XPathDynamicContext context) throws XPathException {
        return iterate(context).next();
    }

    public boolean effectiveBooleanValue(XPathDynamicContext context) throws XPathException {
        return expression.effectiveBooleanValue(context.getXPathContextObject());
    }

    public Expression getInternalExpression() {
        return expression;
    }
}
