// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/** Static type checking of an expression against a required type. */
public class TypeChecker {

    /**
     * The stand-in does no static type analysis: the expression is returned unchanged, and any
     * type error shows when it is evaluated.
     */
    public Expression staticTypeCheck(Expression supplied, SequenceType req, RoleDiagnostic role,
                                      ExpressionVisitor visitor) throws XPathException {
        return supplied;
    }
}
