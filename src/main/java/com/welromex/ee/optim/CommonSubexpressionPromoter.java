package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

/**
 * Eliminates common subexpressions: a subexpression that occurs more than once within an
 * expression, and that depends neither on the focus nor on any local variable, is evaluated once
 * in a let expression wrapped round the whole, and each occurrence becomes a reference to the
 * variable. Subexpressions that create nodes, or perform updates, are left in place, since each
 * evaluation of them gives a new result.
 */

class CommonSubexpressionPromoter {

    private final OptimizerEE optimizer;
    /**
     * Numbers the let variables cse1, cse2 and so on, so names never repeat across calls on this
     * instance.
     */
    private int counter = 0;

    CommonSubexpressionPromoter(OptimizerEE optimizer) {
        this.optimizer = optimizer;
    }

    /**
     * Promote the common subexpressions of an expression
     *
     * @param in the expression
     * @return the expression, wrapped in a let expression for each common subexpression found
     */

    public Expression promoteCommonSubexpressions(Expression in) {
        Expression result = in;
        // Each pass promotes one subexpression and wraps the result in a let. The next pass
        // searches that let, and the loop ends when no two candidates are equal.
        while (true) {
            List<Expression> candidates = new ArrayList<>();
            for (Operand o : result.operands()) {
                collect(o.getChildExpression(), candidates);
            }
            Expression common = null;
            // The first candidate, in collection order, that has an equal partner is promoted.
            for (int i = 0; i < candidates.size() && common == null; i++) {
                for (int j = i + 1; j < candidates.size(); j++) {
                    // The identity test stops a candidate matching itself; isEqual compares
                    // structure.
                    if (candidates.get(i) != candidates.get(j) && candidates.get(i).isEqual(candidates.get(j))) {
                        common = candidates.get(i);
                        break;
                    }
                }
            }
            if (common == null) {
                return result;
            }
            LetExpression let = new LetExpression();
            let.setVariableQName(new StructuredQName("", "", "cse" + (++counter)));
            let.setRequiredType(SequenceType.ANY_SEQUENCE);
            // The let holds a copy, because replace() swaps out every equal occurrence, including
            // the original node. An empty rebinding map is enough, since candidates contain no
            // local variable references.
            let.setSequence(common.copy(new RebindingMap()));
            // This must come before setAction. Otherwise the let's own sequence would be reached
            // by the search and replaced by a reference to itself.
            replace(result, common, let);
            let.setAction(result);
            let.setRetainedStaticContext(result.getRetainedStaticContext());
            ExpressionTool.copyLocationInfo(result, let);
            result = let;
        }
    }

    /**
     * Collect the subexpressions that could be promoted, outermost first; a subexpression that is
     * collected is not searched further, since its own parts are evaluated with it
     */

    private void collect(Expression exp, List<Expression> candidates) {
        // Outermost first: once a subexpression is a candidate, its parts are not collected.
        if (isPromotable(exp)) {
            candidates.add(exp);
        } else {
            for (Operand o : exp.operands()) {
                collect(o.getChildExpression(), candidates);
            }
        }
    }

    private static boolean isPromotable(Expression exp) {
        // Literals and leaf expressions (no operands) gain nothing from a variable. Zero
        // dependencies means no dependence on the focus or on variables.
        return !(exp instanceof Literal)
                && exp.operands().iterator().hasNext()
                && exp.getDependencies() == 0
                && !ExpressionTool.containsLocalVariableReference(exp)
                && !containsInstructionOrUpdate(exp);
    }

    private static boolean containsInstructionOrUpdate(Expression exp) {
        // Checked through the whole subtree, because one node-creating or updating part anywhere
        // makes each evaluation distinct.
        if (exp.isInstruction() || exp.isUpdatingExpression()) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (containsInstructionOrUpdate(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace each occurrence of a subexpression by a reference to the variable that holds its value
     */

    private static void replace(Expression exp, Expression common, LetExpression let) {
        // Every child structurally equal to the common expression is replaced, and a replaced
        // child is not searched further.
        for (Operand o : exp.operands()) {
            Expression child = o.getChildExpression();
            if (child.isEqual(common)) {
                LocalVariableReference ref = new LocalVariableReference(let);
                ExpressionTool.copyLocationInfo(child, ref);
                o.setChildExpression(ref);
            } else {
                replace(child, common, let);
            }
        }
    }
}
