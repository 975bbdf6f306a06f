// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr.flwor;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import java.util.Collections;
import java.util.List;

/** An XQuery FLWOR expression: a list of clauses and a return expression. */
public class FLWORExpression extends Expression {

    private final List<Clause> clauses;
    private final Operand returnClauseOp;

    public FLWORExpression(List<Clause> clauses, Expression returnClause) {
        this.clauses = clauses;
        this.returnClauseOp = new Operand(this, returnClause, OperandRole.SAME_FOCUS_ACTION);
        adoptChildExpression(returnClause);
    }

    public List<Clause> getClauseList() {
        return clauses;
    }

    public Expression getReturnClause() {
        return returnClauseOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        // This stub lists only the return clause, unlike Saxon, which also lists the operands of
        // every clause, so walks over operands here miss the clauses.
        return Collections.singletonList(returnClauseOp);
    }

    @Override
    public int getImplementationMethod() {
        return ITERATE_METHOD | PROCESS_METHOD;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        TuplePull stream = new SingularityPull();
        for (Clause c : clauses) {
            stream = c.getPullStream(stream, context);
        }
        return new ReturnClauseIterator(stream, this, context);
    }

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        TuplePush destination = new ReturnClausePush(output, getReturnClause());
        for (int i = clauses.size() - 1; i >= 0; i--) {
            destination = clauses.get(i).getPushStream(destination, output, context);
        }
        destination.processTuple(context);
        destination.close();
    }

    @Override
    public String getExpressionName() {
        return "FLWOR";
    }
}
