// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

// An expression that raises a given error when (and only when) it is evaluated.
public class ErrorExpression extends Expression {

    private final XmlProcessingException exception;

    public ErrorExpression(XmlProcessingException exception) {
        this.exception = exception;
    }

    public XmlProcessingException getException() {
        return exception;
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    @Override
    public Item evaluateItem(XPathContext context) throws XPathException {
        throw exception.getXPathException();
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        ErrorExpression e = new ErrorExpression(exception);
        ExpressionTool.copyLocationInfo(this, e);
        return e;
    }

    @Override
    public String getExpressionName() {
        return "errorExpr";
    }
}
