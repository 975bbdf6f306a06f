package com.welromex.ee.optim;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.xsltextn.instruct.DoInstr;

import java.util.IdentityHashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * This class extracts sub-expressions of an expression tree that do not depend on their context and are
 * expensive enough to be worth it, and promotes them to generated global variables. Where an equivalent
 * global variable already exists, a reference to that variable is used instead.
 */
public class GlobalExtractor {

    private Expression root;
    private GlobalVariableManager globalVariableManager;
    private ExpressionVisitor visitor;
    private IdentityHashMap<Expression, String> ineligibles = new IdentityHashMap<Expression, String>();
    private boolean tracing;

    /**
     * Threshold costs - expressions with a cost at or above this threshold are worth extracting, cheaper expressions
     * are not worth the effort.
     */

    public static final int COST_THRESHOLD = 3;

    /**
     * Create a global extractor
     * @param root the expression tree in which the optimization is to operate
     * @param globalVariableManager tracks the global variables
     * @param visitor the expression visitor
     */

    public GlobalExtractor(Expression root, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor) {
        this.root = root;
        this.globalVariableManager = globalVariableManager;
        this.visitor = visitor;
        this.tracing = visitor.getConfiguration().getBooleanProperty(Feature.TRACE_OPTIMIZER_DECISIONS);
    }


    /**
     * Perform the analysis and optimization required to promote sub-expressions to global variables.
     *
     * @return the expression tree, modified to replace sub-expressions by references to global variables
     * @throws XPathException if any error occurs during the process
     */

    public Expression extractGlobals() throws XPathException {
        markIneligibleExpressions(root, visitor.isOptimizeForStreaming());
        return processTree(root);
    }


    /**
     * Mark the expressions that should not be promoted, either because they are too trivial, or because they can't
     * be lifted out of their current context.
     * @param expr the expression to be marked
     *
     * @return the cost of evaluating the expression
     */

    private double markIneligibleExpressions(Expression expr, boolean forStreaming) {
        // A let that must be evaluated lazily is never split: its whole subtree is excluded, and
        // returning a cost of 100 keeps every ancestor above the threshold, so the ancestors stay
        // eligible to be lifted as a whole.
        if (expr instanceof LetExpression && ((LetExpression) expr).isNeedsLazyEvaluation()) {
            markSubtreeIneligible(expr);
            return 100;
        }
        // Nothing inside this instruction is ever promoted; its subtree is marked "all", but its
        // operands are still visited, so the cost is still computed from them.
        if (expr instanceof DoInstr) {
            markSubtreeIneligible(expr);
        } else if (expr.isLiftable(forStreaming) && !(expr instanceof StreamInstr)) {
            // any dependency other than bit 0x400 keeps this expression in place
            if ((expr.getDependencies() & ~0x400) != 0) {
                ineligibles.put(expr, "this");
            } else if (expr instanceof TryCatch) {
                markSubtreeIneligible(expr);
                return 100;
            }
            // else OK - proceed
        } else {
            // An expression that cannot be lifted pins every ancestor up to the root, because any
            // ancestor that was lifted would carry this expression with it.
            markAncestorsIneligible(expr);
        }
        // The cost of a subtree is the largest cost of any node in it, not the sum; for example, a
        // node of cost 1 with children of cost 2 and 5 yields 5.
        double cost = expr.getCost();
        for (Operand o : expr.operands()) {
            double subcost = markIneligibleExpressions(o.getChildExpression(), forStreaming);
            if (subcost > cost) {
                cost = subcost;
            }
        }
        // This runs after the children are visited, so a cheap subtree overwrites any "this"
        // labels set on its root with "all" and is left completely alone.
        if (cost < COST_THRESHOLD) {
            markSubtreeIneligible(expr);
        }
        return cost;
    }

    private void markAncestorsIneligible(Expression expr) {
        Expression parent = expr;
        while (parent != null) {
            // Climbing stops short of overwriting an existing label, so an "all" set earlier is
            // never weakened to "this".
            if (ineligibles.get(parent) == null) {
                // if null, then the subtree rooted at expr has not been marked ineligible
                // previously. But any earlier marking of an ancestor is correct.
                ineligibles.put(parent, "this");
            }
            parent = parent.getParentExpression();
        }
    }

    private void markSubtreeIneligible(Expression expr) {
        ineligibles.put(expr, "all");
    }

    /**
     * Process a tree that has already been partially marked for re-use
     *
     * @param expr the expression to be processed.
     * @return a modified expression tree
     */

    private Expression processTree(Expression expr) throws XPathException {
        // No label means the node was visited, passed every test and is costly enough, so it is
        // replaced whole; its descendants are not visited separately.
        String label = ineligibles.get(expr);
        if (label == null) {
            return promoteToGlobal(expr);
        } else if (label.equals("all")) {
            return expr;
        } else if (label.equals("this")) {
            // A "this" node stays in place, but its operands may still contain extractable
            // subexpressions, so each child is processed and rewired.
            for (Operand o : expr.operands()) {
                o.setChildExpression(processTree(o.getChildExpression()));
            }
            return expr;
        } else {
            // Only "this" and "all" are ever stored in the map.
            throw new IllegalStateException();
        }
    }

    private Expression promoteToGlobal(Expression expr) throws XPathException {
        // See if there is already an equivalent global variable

        GlobalVariable v = globalVariableManager.getEquivalentVariable(expr);
        if (v != null) {
            GlobalVariableReference ref = new GlobalVariableReference(v);
            SequenceType type = SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality());
            // The reference copies the type and properties of the expression it replaces, so later
            // optimization sees the same static facts.
            ref.setStaticType(type, null, expr.getSpecialProperties() | 0x800000);
            ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
            return ref;
        }

        RetainedStaticContext rsc = expr.getRetainedStaticContext();

        // Declare a new global variable

        GlobalVariable gvd = new GlobalVariable();
        gvd.setPackageData(rsc.getPackageData());
        gvd.setSystemId(expr.getLocation().getSystemId());
        gvd.setLineNumber(expr.getLocation().getLineNumber());
        gvd.setRequiredType(SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality()));

        // Bind the expression to the newly declared global variable

        gvd.setBody(expr);

        // The body keeps the static context it was compiled with, not the one at the reference
        // site.
        expr.setRetainedStaticContext(rsc);

        // The local name comes from the identity hash of the new variable, so two generated
        // variables normally get different names.
        StructuredQName varName = new StructuredQName("vv", "http://saxon.sf.net/generated-variable", "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        globalVariableManager.addGlobalVariable(gvd);

        // Create a variable reference as the replacement for the original expression

        GlobalVariableReference ref = new GlobalVariableReference(gvd);
        // A global value is computed once, independently of any streamed input, so the reference
        // consumes no stream.
        Streamability.setPostureAndSweep(ref, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
        gvd.registerReference(ref);

        gvd.typeCheck(visitor);
        SlotManager localSlotManager = visitor.getConfiguration().makeSlotManager();
        // Local variables bound inside the lifted expression need slots in a frame of their own,
        // since the body no longer runs in the frame of its original container.
        int slots = ExpressionTool.allocateSlots(expr, 0, localSlotManager);
        if (slots > 0) {
            gvd.setContainsLocals(localSlotManager);
        }

        // Initialization comes last, after type checking and slot allocation have settled the
        // body.
        gvd.init(gvd.getBody(), varName);

        if (tracing) {
            Logger err = visitor.getConfiguration().getLogger();
            err.info("OPT : At line " + expr.getLocation().getLineNumber() + " of " + expr.getLocation().getSystemId());
            err.info("OPT : Extracted global variable " + varName.getDisplayName() + " := " + expr.toString());
        }

        return ref;
    }

}
