// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.trans.XPathException;

// Compiles free-standing XPath expressions against an IndependentContext.
public class XPathEvaluator {

    private IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        staticContext = new IndependentContext(config);
    }

    public IndependentContext getStaticContext() {
        return staticContext;
    }

    public void setStaticContext(IndependentContext context) {
        this.staticContext = context;
    }

    // Parses and type-checks the expression (through the configuration's parser), then applies postProcess.
    public XPathExpression createExpression(String expression) throws XPathException {
        Configuration config = staticContext.getConfiguration();
        XPathParser parser = config.newExpressionParser("XP", false, staticContext.getXPathLanguageLevel());
        Expression exp = parser.parse(expression, 0, 0, staticContext); // terminator 0: end of input
        exp.setRetainedStaticContext(staticContext.makeRetainedStaticContext());
        ExpressionVisitor visitor = ExpressionVisitor.make(staticContext);
        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(staticContext.getRequiredContextItemType(), true);
        exp = exp.typeCheck(visitor, cit);
        // Unlike Saxon's evaluator, this stub does not run the optimizer after type-checking.
        exp = postProcess(exp, visitor, cit);
        SlotManager map = staticContext.getStackFrameMap();
        XPathExpression xpe = new XPathExpression(staticContext, exp, staticContext.getExecutable());
        xpe.setStackFrameMap(map, staticContext.getDeclaredVariables());
        return xpe;
    }

    // A hook for subclasses to rewrite the compiled expression; here it is returned unchanged.
    protected Expression postProcess(Expression exp, ExpressionVisitor visitor, ContextItemStaticInfo cit) throws XPathException {
        return exp;
    }
}
