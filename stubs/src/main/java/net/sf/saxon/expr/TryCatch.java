// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.trans.XPathException;

import java.util.ArrayList;
import java.util.List;

// try { E } catch N1 { C1 } catch N2 { C2 } ...: the first catch clause whose name test
// matches the error code of a dynamic error in E gives the result.
public class TryCatch extends Expression {

    public static class CatchClause {
        public int slotNumber = -1;
        public Operand catchOp;
        public QNameTest nameTest;
    }

    private final Operand tryOp;
    private final List<CatchClause> catchClauses = new ArrayList<>();

    public TryCatch(Expression tryExpr) {
        tryOp = new Operand(this, tryExpr, OperandRole.SAME_FOCUS_ACTION);
    }

    public void addCatchExpression(QNameTest test, Expression catchExpr) {
        CatchClause clause = new CatchClause();
        clause.catchOp = new Operand(this, catchExpr, OperandRole.SAME_FOCUS_ACTION);
        clause.nameTest = test;
        catchClauses.add(clause);
    }

    public Operand getTryOperand() {
        return tryOp;
    }

    public List<CatchClause> getCatchClauses() {
        return catchClauses;
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>();
        list.add(tryOp);
        for (CatchClause c : catchClauses) {
            list.add(c.catchOp);
        }
        return list;
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        try {
            GroundedValue v = tryOp.getChildExpression().iterate(context).materialize();
            return v.iterate();
        } catch (XPathException err) {
            StructuredQName code = err.getErrorCodeQName();
            for (CatchClause clause : catchClauses) {
                if (code != null && clause.nameTest.matches(code)) {
                    XPathContextMajor c2 = context.newContext();
                    c2.setCurrentException(err);
                    return clause.catchOp.getChildExpression().iterate(c2);
                }
            }
            throw err;
        }
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        TryCatch t = new TryCatch(tryOp.getChildExpression().copy(rebindings));
        for (CatchClause c : catchClauses) {
            t.addCatchExpression(c.nameTest, c.catchOp.getChildExpression().copy(rebindings));
        }
        t.setLocation(getLocation());
        t.setRetainedStaticContext(getRetainedStaticContext());
        return t;
    }

    @Override
    public String getExpressionName() {
        return "tryCatch";
    }

    @Override
    public String getStreamerName() {
        return "TryCatch";
    }
}
